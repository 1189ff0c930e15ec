/*
 * Builds QueryTable objects from an H2 result set, from a row count and column names, and by
 * copying another table, then reads and changes them the way pages do. The helper query makes a
 * two-row table with columns ID and NAME. Column numbers given to findColumn, getColumn and
 * setField start at 1, while row indexes in QueryColumn.get, set and getRow start at 0. The cursor
 * methods next, previous and absolute move a current row that starts before the first row.
 */
package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.QueryFunction;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A query object as pages read it: filled from a result set, read by column and row, columns added
 * and removed.
 */
class QueryTableTest {

    private static QueryTable query() throws Exception {
        // System.nanoTime makes a new in-memory database for each call, so the CREATE TABLE never
        // collides with an earlier one.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:qt" + System.nanoTime())) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE t (id INT, name VARCHAR(20))");
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO t VALUES (?, ?)")) {
                String[] names = { "a", "b" };
                for (int i = 0; i < names.length; i++) {
                    p.setInt(1, i + 1);
                    p.setString(2, names[i]);
                    p.executeUpdate();
                }
            }
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT id, name FROM t ORDER BY id")) {
                // The table is built before the connection closes, yet the tests read it
                // afterwards, so the constructor must copy the rows out of the result set.
                return new QueryTable(rs);
            }
        }
    }

    @Test
    void filledFromResultSetAndReadAsPagesDo() throws Exception {
        QueryTable q = query();
        assertEquals(2, q.getRecordCount());
        assertArrayEquals(new String[] { "ID", "NAME" }, q.getColumnList());
        // findColumn matches without regard to case and returns a 1-based position, or 0 for an
        // unknown name.
        assertEquals(2, q.findColumn("name"));
        assertEquals(0, q.findColumn("nope"));
        assertEquals(2, q.getColumnCount());
        QueryColumn name = q.getColumn(2);
        assertEquals(2, name.size());
        // get(1) is the second row: the column number is 1-based, the row index 0-based.
        assertEquals("b", name.get(1));
        assertTrue(q.getMeta().isTypeKnown(1));
        // The types come from the result set, so ID is known as INTEGER.
        assertEquals(Integer.valueOf(Types.INTEGER), ((QueryTableMetaData) q.getMetaData()).getColumnType(1, false));
        assertTrue(q.next());
        assertTrue(q.next());
        assertEquals(2, q.getCurrentRow());
        assertEquals("b", q.getString("NAME"));
        // After the second row, next returns false.
        assertFalse(q.next());
        assertThrows(IndexOutOfBoundsException.class, () -> q.getColumn(3));
    }

    @Test
    void columnsAddedWrittenAndRemoved() throws Exception {
        QueryTable q = query();
        q.getColumn(2).set(0, "z");
        // A change through the column shows through the row view, whose column index is 0-based,
        // so NAME is 1 there.
        assertEquals("z", q.getRow(0).getColumn(1));

        Vector extra = new Vector();
        extra.add("x1");
        extra.add("x2");
        extra.add("x3");
        // Adding three values to a two-row table grows it to three rows, and addColumn returns 3,
        // the new column's number. Earlier columns get null in the added row, and the new column
        // has no known type.
        assertEquals(3, q.addColumn("extra", extra));
        assertEquals(3, q.getRecordCount());
        assertEquals("x3", q.getColumn(3).get(2));
        assertNull(q.getColumn(1).get(2));
        assertFalse(q.getMeta().isTypeKnown(3));

        // Deleting ID shifts the later columns down one place along with their types, so NAME
        // becomes column 1 and keeps VARCHAR.
        q.deleteColumn("ID");
        assertArrayEquals(new String[] { "NAME", "extra" }, q.getColumnList());
        assertEquals("z", q.getColumn(1).get(0));
        assertEquals("x1", q.getColumn(2).get(0));
        assertEquals(Types.VARCHAR, q.getMeta().getColumnType(1));
        // Deleting a name that is no longer there throws.
        assertThrows(QueryFunction.QueryColumnNameException.class, () -> q.deleteColumn("ID"));
    }

    @Test
    void builtFromNamesAndCopied() throws Exception {
        QueryTable blank = new QueryTable(2, new String[] { "a", "b" });
        assertEquals(2, blank.getRecordCount());
        assertNull(blank.getColumn(1).get(1));
        // Names that differ only in case count as duplicates.
        assertThrows(QueryFunction.QueryColumnNameException.class, () -> new QueryTable(0, new String[] { "a", "A" }));

        QueryTable q = query();
        // The copy takes only the first row and holds its own values, so changing it leaves q as
        // it was.
        QueryTable firstRow = new QueryTable(q, 1);
        assertEquals(1, firstRow.getRecordCount());
        assertEquals("a", firstRow.getColumn(2).get(0));
        firstRow.getColumn(2).set(0, "changed");
        assertEquals("a", q.getColumn(2).get(0));
    }

    @Test
    void timeOfDayTextAndPreviousFromTheFirstRow() throws Exception {
        QueryTable q = new QueryTable(1, new String[] { "t" });
        q.setField(1, 1, "10:30:00", false);
        assertTrue(q.absolute(1));
        // The text 10:30:00 in a column of unknown type is read as a time of day.
        assertEquals(java.sql.Time.valueOf("10:30:00"), q.getTime(1));
        // previous from the first row returns false and leaves the cursor before the first row, so
        // getRow gives 0.
        assertFalse(q.previous());
        assertEquals(0, q.getRow());
    }
}
