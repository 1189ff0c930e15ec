/*
 * Maps query column type names to java.sql.Types codes, and raises exceptions for bad column names
 * and types. Each exception builds its message from a resource bundle entry named after the
 * exception, filled with the offending value.
 */
package coldfusion.runtime;

import coldfusion.util.RB;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Query functions' helpers: column type names.
 */
public class QueryFunction {

    /**
     * Keys are upper-case names without the CF_SQL_ prefix, and OBJECT maps to JAVA_OBJECT; the
     * table is filled once, when the class loads, and only read afterwards.
     */
    private static final Hashtable columnTypes = new Hashtable();

    static {
        columnTypes.put("INTEGER", Integer.valueOf(Types.INTEGER));
        columnTypes.put("BIGINT", Integer.valueOf(Types.BIGINT));
        columnTypes.put("DOUBLE", Integer.valueOf(Types.DOUBLE));
        columnTypes.put("DECIMAL", Integer.valueOf(Types.DECIMAL));
        columnTypes.put("VARCHAR", Integer.valueOf(Types.VARCHAR));
        columnTypes.put("BINARY", Integer.valueOf(Types.BINARY));
        columnTypes.put("BIT", Integer.valueOf(Types.BIT));
        columnTypes.put("TIME", Integer.valueOf(Types.TIME));
        columnTypes.put("DATE", Integer.valueOf(Types.DATE));
        columnTypes.put("TIMESTAMP", Integer.valueOf(Types.TIMESTAMP));
        columnTypes.put("OBJECT", Integer.valueOf(Types.JAVA_OBJECT));
    }

    /**
     * The java.sql.Types value of a query column type name (Integer, VarChar, CF_SQL_DATE, ...).
     */
    public static int isValidColumnType(String typeName) {
        // A null name becomes empty, which matches no key and is refused. Names match in any case
        // once surrounding whitespace is dropped, and the English locale keeps the upper-casing
        // independent of the default locale.
        String name = typeName == null ? "" : typeName.trim().toUpperCase(Locale.ENGLISH);
        // Example: " cf_sql_date " becomes CF_SQL_DATE, the seven-character prefix is cut to leave
        // DATE, and the result is Types.DATE.
        if (name.startsWith("CF_SQL_")) {
            name = name.substring(7);
        }
        Integer type = (Integer) columnTypes.get(name);
        if (type == null) {
            // The exception carries the name as the caller gave it, not the normalised form.
            throw new InvalidColumnTypeException(typeName);
        }
        return type.intValue();
    }

    /**
     * A query column name that is not valid or not in the query.
     */
    public static class QueryColumnNameException extends ExpressionException {
        public String col_name;

        public QueryColumnNameException(String colName) {
            this.col_name = colName;
        }

        public String getMessage() {
            // Built on each call from the bundle entry, with the column name as its argument.
            return RB.getString(QueryFunction.class, "QueryColumnNameException", col_name);
        }
    }

    /**
     * A query column type name that names no type.
     */
    public static class InvalidColumnTypeException extends ExpressionException {
        public String type;

        public InvalidColumnTypeException(String type) {
            this.type = type;
        }

        public String getMessage() {
            return RB.getString(QueryFunction.class, "InvalidColumnTypeException", type);
        }
    }
}
