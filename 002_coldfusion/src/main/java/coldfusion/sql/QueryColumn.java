package coldfusion.sql;

import java.util.AbstractList;

/**
 * One column of a query as a list of its values, row by row (0-based); reads and writes go to the
 * table's rows.
 */
public class QueryColumn extends AbstractList {

    private final Table table;
    private final int column;

    /**
     * @param column 1-based column number
     */
    public QueryColumn(Table table, int column) {
        this.table = table;
        this.column = column;
    }

    public Table getParentTable() {
        return table;
    }

    public Object get(int index) {
        return table.getRow(index).getColumn(column - 1);
    }

    public Object set(int index, Object value) {
        Object old = get(index);
        table.setField(index + 1, column, value, false);
        return old;
    }

    public int size() {
        return table.getRowCount();
    }
}
