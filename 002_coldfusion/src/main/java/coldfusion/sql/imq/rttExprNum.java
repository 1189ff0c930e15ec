/*
 * Evaluates + - * / by evaluating both operands and then choosing long or double arithmetic from
 * the operand types. asRttExprString lets a + over non-numeric operands be rebuilt as string
 * concatenation.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

/**
 * Arithmetic on two operands: + - * /. Whole numbers give a whole number (but / a fraction).
 */
final class rttExprNum extends rttExprBinary {

    private final char op;

    rttExprNum(char op, rttExpr left, rttExpr right) {
        super(left, right);
        this.op = op;
    }

    /** JAVA_UNKNOWN unless both operands are numbers. */
    int getJavaType() {
        int l = left.getJavaType();
        int r = right.getJavaType();
        if (!isNumeric(l) || !isNumeric(r)) {
            return JAVA_UNKNOWN;
        }
        // 7 * 2 on whole numbers gives the long 14, while / always takes the double path, so 7 / 2
        // gives 3.5.
        return l == JAVA_LONG && r == JAVA_LONG && op != '/' ? JAVA_LONG : JAVA_DOUBLE;
    }

    /** The expression as a string concatenation: only + has one. */
    rttExpr asRttExprString() throws imqException {
        if (op != '+') {
            throw new imqException(RB.getString(this, "NotNumeric", String.valueOf(op)));
        }
        return new rttExprString(asString(left), asString(right));
    }

    private static rttExpr asString(rttExpr operand) throws imqException {
        // Nested arithmetic of unknown type is rebuilt too, so ('a' + x) + 'b' becomes
        // concatenation at both levels; any operator other than + among them raises NotNumeric.
        if (operand instanceof rttExprNum && operand.getJavaType() == JAVA_UNKNOWN) {
            return ((rttExprNum) operand).asRttExprString();
        }
        return operand;
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        left.evaluate(tblListIter);
        right.evaluate(tblListIter);
        Object a = left.getResult();
        Object b = right.getResult();
        // A null operand makes the result null.
        if (a == null || b == null) {
            result = null;
        } else if (getJavaType() == JAVA_LONG) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            result = Long.valueOf(op == '+' ? x + y : op == '-' ? x - y : x * y);
        } else {
            double x = number(a);
            double y = number(b);
            // Division by zero follows double rules and gives an infinity or NaN rather than an
            // error.
            result = Double.valueOf(op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x / y);
        }
    }

    private double number(Object value) throws imqException {
        // Strings that Cast reads as numbers are accepted: '4' * 2 has unknown type and gives 8.0.
        Double d = Cast._double(value, false, false);
        if (d == null) {
            throw new imqException(RB.getString(this, "NotANumber", Cast._String(value)));
        }
        return d.doubleValue();
    }
}
