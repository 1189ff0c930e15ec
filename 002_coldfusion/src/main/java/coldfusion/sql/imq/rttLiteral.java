/*
 * Holds a fixed Long, Double or String from the parser and returns it unchanged on every
 * evaluation.
 */
package coldfusion.sql.imq;

/**
 * A number or string written in the SELECT.
 */
final class rttLiteral extends rttExpr {

    private final Object value;

    rttLiteral(Object value) {
        this.value = value;
    }

    void validate(TableList tableList) {
    }

    int getJavaType() {
        // Any value that is neither a Long nor a Double is typed as a string.
        if (value instanceof Long) {
            return JAVA_LONG;
        }
        return value instanceof Double ? JAVA_DOUBLE : JAVA_STRING;
    }

    void evaluate(TableListIterator tblListIter) {
        result = value;
    }
}
