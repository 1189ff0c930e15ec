package coldfusion.sql.imq;

/**
 * A bare name in GROUP BY: the alias of a select column once that column claims it
 * (ExprColumn.validateGroupBy), else a column of the FROM table.
 */
final class rttResultcolumnref extends rttColumnref {

    private ExprColumn exprColumn;
    private int resultColumnId = -1;

    rttResultcolumnref(String name) {
        super(name);
    }

    void setExprColumn(ExprColumn column) {
        exprColumn = column;
    }

    void setResultColumnId(int colId) {
        resultColumnId = colId;
    }

    private boolean isAlias() {
        return resultColumnId >= 0;
    }

    void validate(TableList tableList) throws imqException {
        if (!isAlias()) {
            super.validate(tableList);
        }
    }

    int getJavaType() {
        return isAlias() ? exprColumn.getExpr().getJavaType() : super.getJavaType();
    }

    int getSqlType() {
        return isAlias() ? exprColumn.getType() : super.getSqlType();
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        if (isAlias()) {
            result = exprColumn.evaluate(tblListIter);
        } else {
            super.evaluate(tblListIter);
        }
    }
}
