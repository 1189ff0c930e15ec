package coldfusion.sql.imq;

/**
 * A column of a query-of-queries SELECT: a result column, or a GROUP BY, ORDER BY or HAVING item.
 */
abstract class SelectColumn {

    abstract String getName();

    abstract int getType();

    abstract int getResultColumnId();

    abstract void setResultColumnId(int colId);

    abstract boolean hasAggrExpr();

    abstract void validate(SelectColumnList expandedList, TableList tableList) throws imqException;

    abstract void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException;

    abstract Object evaluate(TableListIterator tblListIter) throws imqException;
}
