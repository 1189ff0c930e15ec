package coldfusion.sql.imq;

import coldfusion.runtime.Cast;

import java.sql.Types;

/**
 * A node of a query-of-queries expression: validated against the FROM tables, then evaluated on the
 * current row; evaluate leaves the value for getResult.
 */
abstract class rttExpr {

    /** Java types of expression values; JAVA_UNKNOWN (9) for a column whose type the query does not know. */
    static final int JAVA_LONG = 1;
    static final int JAVA_DOUBLE = 2;
    static final int JAVA_STRING = 3;
    static final int JAVA_BOOLEAN = 4;
    static final int JAVA_UNKNOWN = 9;

    protected Object result;

    /** The column this expression belongs to; only a GROUP BY name keeps it. */
    void setExprColumn(ExprColumn column) {
    }

    boolean hasAggrExpr() {
        return false;
    }

    /** The name of a column the expression is; "" for any other expression. */
    String getName() {
        return "";
    }

    abstract void validate(TableList tableList) throws imqException;

    abstract int getJavaType();

    /** Whether string values compare with their case (they always do here). */
    boolean getCase() {
        return true;
    }

    int getSqlType() {
        switch (getJavaType()) {
        case JAVA_LONG:
            return Types.BIGINT;
        case JAVA_DOUBLE:
            return Types.DOUBLE;
        case JAVA_STRING:
            return Types.VARCHAR;
        case JAVA_BOOLEAN:
            return Types.BOOLEAN;
        default:
            return Types.OTHER;
        }
    }

    /** Refuses a table column that is neither grouped on nor inside an aggregate. */
    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException {
    }

    abstract void evaluate(TableListIterator tblListIter) throws imqException;

    Object getResult() {
        return result;
    }

    static boolean isNumeric(int javaType) {
        return javaType == JAVA_LONG || javaType == JAVA_DOUBLE;
    }

    /**
     * Orders two values: null first, numbers (and strings that are numbers, met with a number) by
     * value, anything else as strings.
     */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            Double x = Cast._double(a, false, false);
            Double y = Cast._double(b, false, false);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return Cast._String(a).compareTo(Cast._String(b));
    }
}
