/*
 * Holds a statement's bound parameters in order, each with a value, a java.sql.Types type and a
 * direction. setStatement binds them by position (list index + 1) before execution, and
 * setOutParameters afterwards copies out and inout results back into the same Parameter objects,
 * where callers read them with get. The list order must therefore match the statement's
 * placeholders.
 */
package coldfusion.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * The bound parameters of a statement (cfqueryparam, cfprocparam), in order: a value with its
 * java.sql.Types type, in, out or inout; after a call the out values are read back.
 */
public class ParameterList {

    /**
     * INOUT is neither IN nor OUT, so the checks in setStatement both bind it and register it.
     */
    public static final int IN = 1;
    public static final int OUT = 2;
    public static final int INOUT = 3;

    public static class Parameter {
        /**
         * Not final: setOutParameters overwrites it with the value read back.
         */
        public Object value;
        public final int sqlType;
        public final int direction;

        public Parameter(Object value, int sqlType, int direction) {
            this.value = value;
            this.sqlType = sqlType;
            this.direction = direction;
        }
    }

    private final Vector<Parameter> params = new Vector<Parameter>();

    public void add(Object value, int sqlType) {
        params.add(new Parameter(value, sqlType, IN));
    }

    public void add(Object value, int sqlType, int direction) {
        params.add(new Parameter(value, sqlType, direction));
    }

    public Parameter get(int i) {
        return params.get(i);
    }

    public int length() {
        return params.size();
    }

    public void setStatement(Statement stmt) throws SQLException {
        // Even a list with only IN parameters needs a PreparedStatement; a plain Statement throws
        // ClassCastException.
        PreparedStatement ps = (PreparedStatement) stmt;
        for (int i = 0; i < params.size(); i++) {
            Parameter p = params.get(i);
            if (p.direction != OUT) {
                // A null value goes through setNull with the declared type instead of setObject.
                if (p.value == null) {
                    ps.setNull(i + 1, p.sqlType);
                } else {
                    ps.setObject(i + 1, p.value, p.sqlType);
                }
            }
            // Any OUT or INOUT parameter needs a CallableStatement. Example: directions IN, INOUT
            // bind positions 1 and 2 and register position 2.
            if (p.direction != IN) {
                ((CallableStatement) stmt).registerOutParameter(i + 1, p.sqlType);
            }
        }
    }

    public void setOutParameters(CallableStatement stmt) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Parameter p = params.get(i);
            if (p.direction != IN) {
                // JDBC positions are 1-based, hence i + 1; IN parameters keep the value they were
                // bound with.
                p.value = stmt.getObject(i + 1);
            }
        }
    }
}
