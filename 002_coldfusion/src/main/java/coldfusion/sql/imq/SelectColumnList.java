package coldfusion.sql.imq;

import java.util.Vector;

/**
 * The columns of one clause, in their order.
 */
class SelectColumnList {

    private final Vector columns = new Vector();

    void addColumn(SelectColumn column) {
        columns.add(column);
    }

    int size() {
        return columns.size();
    }

    SelectColumn getColumn(int i) {
        return (SelectColumn) columns.get(i);
    }
}
