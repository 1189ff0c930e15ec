/*
 * Evaluates a condition to a Boolean, treating only Boolean.TRUE as true. AND and OR
 * short-circuit, so the right operand is not evaluated when the left one decides the result.
 */
package coldfusion.sql.imq;

/**
 * A condition of WHERE or HAVING: a comparison (= <> < <= > >=), AND, OR or NOT (right null). A
 * comparison with null is false.
 */
final class rttExprBool extends rttExprBinary {

    private final String op;

    rttExprBool(String op, rttExpr left, rttExpr right) {
        super(left, right);
        this.op = op;
    }

    int getJavaType() {
        return JAVA_BOOLEAN;
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        left.evaluate(tblListIter);
        Object a = left.getResult();
        if (op.equals("NOT")) {
            // Anything but TRUE counts as false, so NOT over a null operand gives true.
            result = Boolean.valueOf(!Boolean.TRUE.equals(a));
            return;
        }
        if (op.equals("AND") && !Boolean.TRUE.equals(a)) {
            result = Boolean.FALSE;
            return;
        }
        if (op.equals("OR") && Boolean.TRUE.equals(a)) {
            result = Boolean.TRUE;
            return;
        }
        right.evaluate(tblListIter);
        Object b = right.getResult();
        if (op.equals("AND") || op.equals("OR")) {
            result = Boolean.valueOf(Boolean.TRUE.equals(b));
            return;
        }
        // A null on either side makes every comparison false, <> included.
        if (a == null || b == null) {
            result = Boolean.FALSE;
            return;
        }
        // Mixed types compare as numbers when one side is a Number, so '10' = 10 is true.
        int c = compare(a, b);
        boolean r;
        if (op.equals("=")) {
            r = c == 0;
        } else if (op.equals("<>")) {
            r = c != 0;
        } else if (op.equals("<")) {
            r = c < 0;
        } else if (op.equals("<=")) {
            r = c <= 0;
        } else if (op.equals(">")) {
            r = c > 0;
        } else {
            r = c >= 0;
        }
        result = Boolean.valueOf(r);
    }
}
