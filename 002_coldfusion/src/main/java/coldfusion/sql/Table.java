package coldfusion.sql;

import coldfusion.runtime.QueryFunction;
import coldfusion.sql.imq.Row;

import java.io.Serializable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The rows, column names and column types of a query result; results of one statement are chained
 * through next/previous table.
 */
public abstract class Table implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int row_count;
    protected int col_count;
    protected QueryTableMetaData meta;
    protected String[] col_names = new String[0];
    protected Vector rowVector = new Vector();

    private Table nextTable;
    private Table previousTable;
    private Table head;
    private Table tail;
    private boolean cached;
    private Object queryStat;

    public Table() {
        meta = new QueryTableMetaData(col_names);
    }

    public Table(int rows, String[] colNames) {
        setColumnNames(colNames, true);
        addEmptyRows(rows);
    }

    public Table(int rows, String[] colNames, String[] sqlColTypeNames) {
        this(rows, colNames, sqlColTypeNames, columnTypes(sqlColTypeNames));
    }

    public Table(int rows, String[] colNames, String[] sqlColTypeNames, int[] sqlColTypes) {
        setColumnNames(colNames, true);
        meta = new QueryTableMetaData(colNames, sqlColTypeNames, sqlColTypes);
        addEmptyRows(rows);
    }

    /** colList: column names separated by commas. */
    public Table(int rows, String colList) {
        this(rows, splitNames(colList));
    }

    public Table(int rows, int cols) {
        String[] names = new String[cols];
        for (int i = 0; i < cols; i++) {
            names[i] = "COLUMN_" + (i + 1);
        }
        setColumnNames(names, false);
        addEmptyRows(rows);
    }

    private static String[] splitNames(String colList) {
        StringTokenizer st = new StringTokenizer(colList == null ? "" : colList, ",");
        String[] names = new String[st.countTokens()];
        for (int i = 0; i < names.length; i++) {
            names[i] = st.nextToken().trim();
        }
        return names;
    }

    private static int[] columnTypes(String[] typeNames) {
        if (typeNames == null) {
            return null;
        }
        int[] types = new int[typeNames.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = QueryFunction.isValidColumnType(typeNames[i]);
        }
        return types;
    }

    private void addEmptyRows(int rows) {
        for (int i = 0; i < rows; i++) {
            addRowLast(new Row(col_count, false), false);
        }
        resetRowVector();
    }

    // ---- the chain of results

    public Table nextTable() {
        return nextTable;
    }

    public Table previousTable() {
        return previousTable;
    }

    public void setNextTable(Table next) {
        this.nextTable = next;
        if (next != null) {
            next.previousTable = this;
        }
    }

    public void setPreviousTable(Table previous) {
        this.previousTable = previous;
    }

    public Table getHead() {
        return head;
    }

    public void setHead(Table head) {
        this.head = head;
    }

    public Table getTail() {
        return tail;
    }

    public void setTail(Table tail) {
        this.tail = tail;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public Object getQueryStat() {
        return queryStat;
    }

    public void setQueryStat(Object queryStat) {
        this.queryStat = queryStat;
    }

    // ---- columns

    public int getCol_count() {
        return col_count;
    }

    public void setCol_count(int count) {
        this.col_count = count;
    }

    public int getColumnCount() {
        return col_count;
    }

    public String[] getColumnNames() {
        return col_names;
    }

    /**
     * Sets the column names (and a new column set in the metadata when it has another count). With
     * check, an empty or repeated name is refused.
     */
    public void setColumnNames(String[] names, boolean check) {
        if (names == null) {
            names = new String[0];
        }
        if (check) {
            for (int i = 0; i < names.length; i++) {
                if (names[i] == null || names[i].trim().length() == 0) {
                    throw new QueryFunction.QueryColumnNameException(String.valueOf(names[i]));
                }
                for (int j = 0; j < i; j++) {
                    if (names[j].equalsIgnoreCase(names[i])) {
                        throw new QueryFunction.QueryColumnNameException(names[i]);
                    }
                }
            }
        }
        col_names = names;
        col_count = names.length;
        if (meta == null || meta.getColumnCount() != col_count) {
            meta = new QueryTableMetaData(names);
        }
    }

    /**
     * The column as a list of its values (column 1-based).
     */
    public QueryColumn getColumn(int column) {
        if (column < 1 || column > col_count) {
            throw new IndexOutOfBoundsException("column " + column);
        }
        return new QueryColumn(this, column);
    }

    public void addColumnName(String name) {
        String[] names = new String[col_count + 1];
        System.arraycopy(col_names, 0, names, 0, col_count);
        names[col_count] = name;
        col_names = names;
        col_count++;
        meta.addColumnLabel(name);
    }

    /**
     * Adds a column with its values (row by row); returns the new column count.
     */
    public int addColumn(String name, Vector values) {
        addColumnName(name);
        for (int i = 0; i < row_count; i++) {
            getRow(i).setSize(col_count);
        }
        if (values != null) {
            for (int i = row_count; i < values.size(); i++) {
                addRowLast(new Row(col_count, false));
            }
            for (int i = 0; i < values.size(); i++) {
                setField(i + 1, col_count, values.get(i), false);
            }
        }
        return col_count;
    }

    /** Removes the name and type of the column at index (0-based). */
    public void deleteColumnnNameAndType(int index) {
        String[] names = new String[col_count - 1];
        for (int i = 0, j = 0; i < col_count; i++) {
            if (i != index) {
                names[j++] = col_names[i];
            }
        }
        col_names = names;
        col_count--;
        meta.deleteColumn(index);
    }

    public QueryTableMetaData getMeta() {
        return meta;
    }

    public void setMeta(QueryTableMetaData meta) {
        this.meta = meta;
    }

    // ---- rows

    public int getRow_count() {
        return row_count;
    }

    public void setRow_count(int count) {
        this.row_count = count;
    }

    public int getRowCount() {
        return row_count;
    }

    public List getRowVector() {
        return rowVector;
    }

    public void setRowVector(List rows) {
        this.rowVector = rows instanceof Vector ? (Vector) rows : new Vector(rows);
    }

    /** The row at index (0-based). */
    public Row getRow(int index) {
        return (Row) rowVector.get(index);
    }

    public void addRowLast(Row row) {
        addRowLast(row, true);
    }

    /**
     * Appends a row; without count the row count stays until resetRowVector (many rows in a loop).
     */
    public void addRowLast(Row row, boolean count) {
        rowVector.add(row);
        if (count) {
            row_count = rowVector.size();
        }
    }

    public void resetRowVector() {
        row_count = rowVector.size();
    }

    /**
     * The value at the cursor row (1-based; 0, before the first row, reads the first row) and column
     * (1-based); null past the last row.
     */
    public Object getField(int row, int column) {
        if (column < 1 || column > col_count) {
            throw new IndexOutOfBoundsException("column " + column);
        }
        int index = row <= 0 ? 0 : row - 1;
        if (index >= row_count) {
            return null;
        }
        Row r = getRow(index);
        return column - 1 < r.getSize() ? r.getColumn(column - 1) : null;
    }

    /**
     * Sets the value at row and column (both 1-based). The validate flag (set for a column added with
     * a type) is not acted on here: typed columns belong to the query functions.
     */
    public void setField(int row, int column, Object value, boolean validate) {
        if (column < 1 || column > col_count) {
            throw new IndexOutOfBoundsException("column " + column);
        }
        Row r = getRow(row - 1);
        if (r.getSize() < col_count) {
            r.setSize(col_count);
        }
        r.setColumn(column - 1, value);
    }

    public void clear() {
        rowVector = new Vector();
        row_count = 0;
    }

    protected void makeShallowCopy(QueryTable qt, int maxrows) {
        col_names = qt.getColumnNames();
        col_count = qt.getCol_count();
        meta = qt.getMeta();
        List rows = qt.getRowVector();
        if (maxrows > 0 && maxrows < rows.size()) {
            rows = rows.subList(0, maxrows);
        }
        rowVector = new Vector(rows);
        row_count = rowVector.size();
        setQueryStat(qt.getQueryStat());
    }

    /**
     * The data to serialise in place of the query: a plain table holding the same rows, names and
     * types (QueryTable wraps it with its cursor state).
     */
    public Object writeReplace() {
        Table data = new Data();
        data.row_count = row_count;
        data.col_count = col_count;
        data.meta = meta;
        data.col_names = col_names;
        data.rowVector = rowVector;
        data.nextTable = nextTable;
        data.previousTable = previousTable;
        data.head = head;
        data.tail = tail;
        data.cached = cached;
        data.queryStat = queryStat;
        return data;
    }

    static class Data extends Table {
        private static final long serialVersionUID = 1L;
    }
}
