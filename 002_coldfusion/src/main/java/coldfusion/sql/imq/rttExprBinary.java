package coldfusion.sql.imq;

/**
 * An expression over a left and a right operand (the right one null for a unary NOT): the operands
 * are validated, checked against GROUP BY and searched for aggregates together.
 */
abstract class rttExprBinary extends rttExpr {

    final rttExpr left;
    final rttExpr right;

    rttExprBinary(rttExpr left, rttExpr right) {
        this.left = left;
        this.right = right;
    }

    boolean hasAggrExpr() {
        return left.hasAggrExpr() || (right != null && right.hasAggrExpr());
    }

    void validate(TableList tableList) throws imqException {
        left.validate(tableList);
        if (right != null) {
            right.validate(tableList);
        }
    }

    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException {
        left.validateGroupBy(selectSpec);
        if (right != null) {
            right.validateGroupBy(selectSpec);
        }
    }
}
