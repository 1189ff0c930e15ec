/*
 * Holds a query's table and cursor state as plain bean properties so it can be serialised. On
 * deserialisation, readResolve replaces the wrapper with a QueryTable built from it, so a reader
 * gets back a QueryTable rather than this class.
 */
package coldfusion.runtime;

import coldfusion.sql.QueryTable;

import java.io.Serializable;

/**
 * The serialised form of a query: its table and cursor state; read back as a QueryTable.
 */
public class QueryTableWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private int fetch_size;
    private boolean read_null;
    private int pos;
    private int update_count;
    private Object table;

    public QueryTableWrapper() {
    }

    public int getFetch_size() {
        return fetch_size;
    }

    public void setFetch_size(int fetchSize) {
        this.fetch_size = fetchSize;
    }

    public boolean isRead_null() {
        return read_null;
    }

    public void setRead_null(boolean readNull) {
        this.read_null = readNull;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getUpdate_count() {
        return update_count;
    }

    public void setUpdate_count(int updateCount) {
        this.update_count = updateCount;
    }

    public Object getTable() {
        return table;
    }

    public void setTable(Object table) {
        this.table = table;
    }

    /**
     * Java serialization calls this after the fields are read in. The QueryTable it returns takes
     * this wrapper's place in the deserialised object graph.
     */
    protected Object readResolve() {
        return new QueryTable(this);
    }
}
