/*
 * doStartTag converts the value with toJava, adds it to the enclosing cfquery through
 * addParameter, and writes the matching question marks to the page output, which inside cfquery's
 * buffered body becomes part of the SQL. sqlType and toJava are package-level helpers that
 * cfprocparam also uses. release resets every attribute to its default for the next use.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFDateTimeParser;
import coldfusion.runtime.Cast;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.Permission;
import java.sql.Types;
import java.util.Date;
import java.util.Locale;

import javax.servlet.jsp.JspException;

/**
 * cfqueryparam: writes a placeholder (one per item of a list) into the body of the enclosing
 * cfquery and hands the value, converted to its cfsqltype, to that query's parameters.
 */
public class QueryparamTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfqueryparam");

    private Object value;
    private String cfsqltype = "CF_SQL_VARCHAR";
    private boolean isNull;
    private boolean list;
    private String separator = ",";

    protected Permission getPermission() {
        return tp;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setCfsqltype(String cfsqltype) {
        this.cfsqltype = cfsqltype;
    }

    public void setNull(boolean isNull) {
        this.isNull = isNull;
    }

    public void setList(boolean list) {
        this.list = list;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        QueryTag query = (QueryTag) findAncestorWithClass(this, QueryTag.class);
        if (query == null) {
            throw new QueryParamOutsideQueryException();
        }
        int type = sqlType(cfsqltype);
        // Starts with one placeholder, so a null or single value writes "?" and a list adds ",?"
        // for each further item.
        StringBuilder marks = new StringBuilder("?");
        if (isNull) {
            // null=yes sends SQL NULL with the declared type and ignores value and list.
            query.addParameter(null, type);
        } else if (list) {
            // The separator is matched literally, not as a regex, and the -1 limit keeps empty
            // items: "1,,3" gives three parameters and writes "?,?,?". Each item is trimmed before
            // conversion.
            String[] items = Cast._String(value).split(java.util.regex.Pattern.quote(separator), -1);
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    marks.append(",?");
                }
                query.addParameter(toJava(items[i].trim(), type), type);
            }
        } else {
            query.addParameter(toJava(value, type), type);
        }
        try {
            // The placeholders written here and the values added above must stay in step, since
            // JDBC binds "?" markers by position.
            pageContext.getOut().write(marks.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }

    public void release() {
        value = null;
        cfsqltype = "CF_SQL_VARCHAR";
        isNull = false;
        list = false;
        separator = ",";
        super.release();
    }

    /** The java.sql.Types value of a cfsqltype (CF_SQL_INTEGER, integer, ...). */
    static int sqlType(String cfsqltype) {
        // Case and the CF_SQL_ prefix are optional: "cf_sql_integer" and "integer" both become
        // INTEGER. That name is looked up by reflection as the public java.sql.Types field of the
        // same name, which gives 4.
        String name = cfsqltype == null ? "" : cfsqltype.trim().toUpperCase(Locale.ENGLISH);
        if (name.startsWith("CF_SQL_")) {
            name = name.substring(7);
        }
        try {
            return Types.class.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Any name that is not a Types field, including an empty or missing cfsqltype, fails
            // with the type as given.
            throw new InvalidSqlTypeException(cfsqltype);
        }
    }

    /** A page value as the driver takes it for the type: numbers, booleans and dates converted, the rest as given. */
    static Object toJava(Object value, int type) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Integer.valueOf(Cast._int(value));
            case Types.BIGINT:
                try { // a whole number in the range of a long as written, every digit kept; else through the double
                    return Long.valueOf(String.valueOf(value).trim());
                } catch (NumberFormatException e) {
                    // Example: "12.9" is not a long, so it goes through the double and becomes 12.
                    return Long.valueOf((long) Cast._double(value));
                }
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return Double.valueOf(Cast._double(value));
            case Types.DECIMAL:
            case Types.NUMERIC:
                // A BigDecimal passes unchanged. Anything else is checked as a number and then
                // built from its trimmed text, so no digits are lost to a double: "0.10" keeps
                // scale 2.
                if (value instanceof BigDecimal) {
                    return value;
                }
                Cast._double(value, false); // no number: the integer types' "cannot be converted to a number"
                return new BigDecimal(Cast._String(value).trim());
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.valueOf(Cast._boolean(value));
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // A Date is used as it is. Text is parsed with the flag true except for TIME. If
                // that parse gives null, for any of the three types, the fallback below prefixes
                // 1970-01-01 and then retries with the flag true.
                Date d = value instanceof Date ? (Date) value : Cast._Date(Cast._String(value), type != Types.TIME);
                if (d == null) { // cf_sql_time also takes a time of day alone (07:30:00): that time on 1970-01-01
                    Date t = CFDateTimeParser.parseDateTime("1970-01-01 " + Cast._String(value).trim());
                    d = t != null ? t : Cast._Date(Cast._String(value), true);
                }
                if (type == Types.DATE) {
                    return new java.sql.Date(d.getTime());
                }
                // Each JDBC date class is built from the same millisecond instant.
                return type == Types.TIME ? new java.sql.Time(d.getTime()) : new java.sql.Timestamp(d.getTime());
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NCLOB:
                return Cast._String(value);
            default:
                // Any other type, such as a binary one, passes the value to the driver unchanged.
                return value;
        }
    }

    public static class QueryParamOutsideQueryException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    public static class InvalidSqlTypeException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String type;

        public InvalidSqlTypeException(String type) {
            this.type = type;
        }
    }
}
