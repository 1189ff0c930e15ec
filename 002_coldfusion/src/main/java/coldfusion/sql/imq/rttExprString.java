package coldfusion.sql.imq;

import coldfusion.runtime.Cast;

/**
 * String concatenation (|| or a + that meets a string): a null operand adds nothing.
 */
final class rttExprString extends rttExprBinary {

    rttExprString(rttExpr left, rttExpr right) {
        super(left, right);
    }

    int getJavaType() {
        return JAVA_STRING;
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        left.evaluate(tblListIter);
        right.evaluate(tblListIter);
        result = Cast._String(left.getResult()) + Cast._String(right.getResult());
    }
}
