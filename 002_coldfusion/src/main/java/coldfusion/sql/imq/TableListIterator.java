package coldfusion.sql.imq;

import java.util.List;

/**
 * Where a SELECT is while it runs. In mode 0 the current row is a row of the FROM table, and while
 * a group is formed its rows are there for the aggregates; in mode 1 the current row is a result
 * row, whose columns are already computed.
 */
final class TableListIterator {

    private int mode;
    private Row current;
    private List groupRows;

    int getEvaluationMode() {
        return mode;
    }

    void setEvaluationMode(int evaluationMode) {
        mode = evaluationMode;
    }

    /** The current row of FROM table table (one table), or the result row in mode 1. */
    Row getCurrentRow(int table) {
        return current;
    }

    void setCurrentRow(Row row) {
        current = row;
    }

    List getGroupRows() {
        return groupRows;
    }

    void setGroupRows(List rows) {
        groupRows = rows;
    }
}
