package coldfusion.sql.imq;

import coldfusion.runtime.Cast;

/**
 * String concatenation (|| or a + that meets a string): a null operand adds nothing.
 */
final class rttExprString extends rttExpr {

    private final rttExpr left;
    private final rttExpr right;

    rttExprString(rttExpr left, rttExpr right) {
        this.left = left;
        this.right = right;
    }

    boolean hasAggrExpr() {
        return left.hasAggrExpr() || right.hasAggrExpr();
    }

    void validate(TableList tableList) throws imqException {
        left.validate(tableList);
        right.validate(tableList);
    }

    int getJavaType() {
        return JAVA_STRING;
    }

    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException {
        left.validateGroupBy(selectSpec);
        right.validateGroupBy(selectSpec);
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        left.evaluate(tblListIter);
        right.evaluate(tblListIter);
        result = Cast._String(left.getResult()) + Cast._String(right.getResult());
    }
}
