package coldfusion.sql.imq;

/**
 * The GROUP BY items. A bare name in GROUP BY is a rttResultcolumnref: a select column's alias when
 * one claims it, else a column of the table.
 */
final class GroupByColumnList extends SelectColumnList {

    /** The GROUP BY name that alias names, or null. */
    rttResultcolumnref findByAlias(String alias) {
        for (int i = 0; i < size(); i++) {
            rttExpr expr = ((ExprColumn) getColumn(i)).getExpr();
            if (expr instanceof rttResultcolumnref && ((rttResultcolumnref) expr).getColumnName().equalsIgnoreCase(alias)) {
                return (rttResultcolumnref) expr;
            }
        }
        return null;
    }

    /** Whether the table column name is grouped on. */
    boolean hasColumn(String name) {
        for (int i = 0; i < size(); i++) {
            rttExpr expr = ((ExprColumn) getColumn(i)).getExpr();
            if (expr instanceof rttColumnref && ((rttColumnref) expr).getColumnName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
