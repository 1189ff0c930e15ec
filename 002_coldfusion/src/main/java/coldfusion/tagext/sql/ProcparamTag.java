/*
 * Checks and converts one cfprocparam, then registers it with the enclosing cfstoredproc through
 * addParameter when its start tag runs. The type text picks a ParameterList direction. cfsqltype
 * is turned into a java.sql.Types value, and the value is converted by QueryparamTag's helpers,
 * which this tag shares with cfqueryparam.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

import javax.servlet.jsp.JspException;

/**
 * cfprocparam: one parameter of the enclosing cfstoredproc, in, out or inout; an out value is
 * set into the page variable the tag names after the call.
 */
public class ProcparamTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfprocparam");

    /**
     * These are the values used when an attribute is left out; release restores them, since a
     * reused instance would otherwise keep the last call's values.
     */
    private String type = "in";
    private String cfsqltype = "CF_SQL_VARCHAR";
    private Object value;
    private String variable;
    private boolean isNull;

    protected Permission getPermission() {
        return tp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCfsqltype(String cfsqltype) {
        this.cfsqltype = cfsqltype;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public void setNull(boolean isNull) {
        this.isNull = isNull;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        StoredprocTag proc = (StoredprocTag) findAncestorWithClass(this, StoredprocTag.class);
        if (proc == null) {
            throw new ProcParamOutsideStoredProcException();
        }
        int direction;
        if ("in".equalsIgnoreCase(type)) {
            direction = coldfusion.sql.ParameterList.IN;
        } else if ("out".equalsIgnoreCase(type)) {
            direction = coldfusion.sql.ParameterList.OUT;
        } else if ("inout".equalsIgnoreCase(type)) {
            direction = coldfusion.sql.ParameterList.INOUT;
        } else {
            throw new InvalidProcParamTypeException(type);
        }
        // An out or inout parameter needs a variable to receive its value; an in parameter may
        // leave it null.
        if (direction != coldfusion.sql.ParameterList.IN && variable == null) {
            throw new ProcParamVariableRequiredException();
        }
        // An unknown cfsqltype fails here with InvalidSqlTypeException from sqlType, before
        // anything is added to the procedure.
        int sqlType = QueryparamTag.sqlType(cfsqltype);
        // An out parameter sends null whatever value was given, and so does null=yes for any
        // direction; inout sends the converted value. Example: type="out" with value="5" still
        // passes null.
        Object v = isNull || direction == coldfusion.sql.ParameterList.OUT ? null : QueryparamTag.toJava(value, sqlType);
        proc.addParameter(v, sqlType, direction, variable);
        return SKIP_BODY;
    }

    public void release() {
        type = "in";
        cfsqltype = "CF_SQL_VARCHAR";
        value = null;
        variable = null;
        isNull = false;
        super.release();
    }

    public static class ProcParamOutsideStoredProcException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    public static class ProcParamVariableRequiredException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    public static class InvalidProcParamTypeException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String type;

        public InvalidProcParamTypeException(String type) {
            this.type = type;
        }
    }
}
