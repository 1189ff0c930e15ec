package coldfusion.sql;

import coldfusion.runtime.Struct;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The result of a statement that returned no rows: how many rows it changed and,
 * for an insert, the keys the database generated (first row, by column label).
 */
public class CFNoResultSetTable extends Table {

    private int updateCount;
    private Struct generatedKeys;

    public CFNoResultSetTable(int updateCount) {
        super();
        this.updateCount = updateCount;
    }

    /** From the statement's generated keys; the update count is the number of key rows. */
    public CFNoResultSetTable(ResultSet keys) throws SQLException {
        super();
        try {
            ResultSetMetaData md = keys.getMetaData();
            int rows = 0;
            while (keys.next()) {
                if (rows == 0) {
                    generatedKeys = new Struct();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        generatedKeys.put(md.getColumnLabel(i), keys.getObject(i));
                    }
                }
                rows++;
            }
            this.updateCount = rows;
        } finally {
            keys.close();
        }
    }

    /** The generated keys, or null when the statement generated none. */
    public Struct getGeneratedKeysMap() {
        return generatedKeys;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }
}
