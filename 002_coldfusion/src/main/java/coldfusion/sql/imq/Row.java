package coldfusion.sql.imq;

import java.io.Serializable;

/**
 * One row of a query: its column values by 0-based position.
 */
public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object[] columns;
    private int size;

    /**
     * A row of size columns, all null. The flag does not change the row's layout.
     */
    public Row(int size, boolean fromData) {
        this.columns = new Object[size];
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public Object getColumn(int col) {
        if (col < 0 || col >= size) {
            throw new IndexOutOfBoundsException("column " + col + ", size " + size);
        }
        return columns[col];
    }

    public void setColumn(int col, Object value) {
        if (col < 0 || col >= size) {
            throw new IndexOutOfBoundsException("column " + col + ", size " + size);
        }
        columns[col] = value;
    }

    /**
     * Grows (new columns null) or shrinks the row.
     */
    public void setSize(int newSize) {
        if (newSize > columns.length) {
            Object[] grown = new Object[newSize];
            System.arraycopy(columns, 0, grown, 0, size);
            columns = grown;
        }
        for (int i = newSize; i < size; i++) {
            columns[i] = null;
        }
        size = newSize;
    }

    /**
     * Removes the column at col; the columns after it move one place left. The table passes its
     * column count + 1 as colCount, which the row's own size never exceeds.
     */
    public void deleteColumn(int col, int colCount) {
        if (col < 0 || col >= size) {
            throw new IndexOutOfBoundsException("column " + col + ", size " + size);
        }
        System.arraycopy(columns, col + 1, columns, col, size - col - 1);
        columns[size - 1] = null;
        size--;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Row)) {
            return false;
        }
        Row other = (Row) o;
        if (other.size != size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            Object a = columns[i];
            Object b = other.columns[i];
            if (a == null ? b != null : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = size;
        for (int i = 0; i < size; i++) {
            h = 31 * h + (columns[i] == null ? 0 : columns[i].hashCode());
        }
        return h;
    }
}
