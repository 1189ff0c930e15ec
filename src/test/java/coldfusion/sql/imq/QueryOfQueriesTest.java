package coldfusion.sql.imq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * cfquery dbtype="query" as the tag runs it: a SELECT over the queries of a page's variables.
 */
class QueryOfQueriesTest {

    private static final Struct variables = new Struct();

    /** emp from a database, as cfquery makes it; raw without column types, as QueryNew makes it. */
    @BeforeAll
    static void pageQueries() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:qoq" + System.nanoTime())) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE emp (first VARCHAR(20), last VARCHAR(20), dept VARCHAR(10), salary INT)");
            }
            Object[][] rows = { { "Ann", "Lee", "dev", 100 }, { "Bob", "Kim", "dev", 150 }, { "Cy", "Fox", "ops", 90 },
                    { "Di", "Roe", "sales", 120 }, { "Ed", "Poe", "dev", 200 }, { "Flo", "Ray", "sales", 80 } };
            try (PreparedStatement p = c.prepareStatement("INSERT INTO emp VALUES (?, ?, ?, ?)")) {
                for (Object[] row : rows) {
                    for (int i = 0; i < row.length; i++) {
                        p.setObject(i + 1, row[i]);
                    }
                    p.executeUpdate();
                }
            }
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM emp")) {
                variables.put("emp", new QueryTable(rs));
            }
        }
        QueryTable raw = new QueryTable(2, new String[] { "a", "b" });
        raw.setField(1, 1, "1", false);
        raw.setField(1, 2, "2", false);
        raw.setField(2, 1, "x", false);
        raw.setField(2, 2, "y", false);
        variables.put("raw", raw);
    }

    private static QueryTable run(String sql) throws Exception {
        return QueryOfQueries.executeQuery(sql, variables);
    }

    private static Object[] column(QueryTable q, int col) {
        Object[] values = new Object[q.getRowCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = q.getRow(i).getColumn(col - 1);
        }
        return values;
    }

    @Test
    void expressionColumnsWithAliasesWhereAndOrderBy() throws Exception {
        QueryTable q = run("SELECT first + ' ' + last AS fullname, dept || '-' || first code, salary * 12 AS yearly, salary + 1"
                + " FROM EMP WHERE salary >= 100 AND NOT dept = 'ops' ORDER BY yearly DESC, fullname");
        assertArrayEquals(new String[] { "fullname", "code", "yearly", "Column_3" }, q.getColumnNames());
        assertArrayEquals(new Object[] { "Ed Poe", "Bob Kim", "Di Roe", "Ann Lee" }, column(q, 1));
        assertArrayEquals(new Object[] { "dev-Ed", "dev-Bob", "sales-Di", "dev-Ann" }, column(q, 2));
        assertArrayEquals(new Object[] { 2400L, 1800L, 1440L, 1200L }, column(q, 3));
        assertEquals(Types.VARCHAR, q.getMeta().getColumnType(1));
        assertEquals(Types.BIGINT, q.getMeta().getColumnType(3));

        // + over columns of unknown type concatenates; ORDER BY a column that is not selected
        assertArrayEquals(new Object[] { "12", "xy" }, column(run("SELECT a + b AS ab FROM raw"), 1));
        QueryTable byUnselected = run("SELECT first FROM emp WHERE salary < 130 ORDER BY salary");
        assertEquals(1, byUnselected.getColumnCount());
        assertArrayEquals(new Object[] { "Flo", "Cy", "Ann", "Di" }, column(byUnselected, 1));
    }

    @Test
    void groupByAliasWithAggregatesAndHaving() throws Exception {
        QueryTable q = run("SELECT dept AS d, SUM(salary) AS total, COUNT(*) AS n, AVG(salary) AS mean FROM emp"
                + " GROUP BY d HAVING COUNT(*) > 1 ORDER BY total DESC");
        assertArrayEquals(new String[] { "d", "total", "n", "mean" }, q.getColumnNames());
        assertArrayEquals(new Object[] { "dev", "sales" }, column(q, 1));
        assertArrayEquals(new Object[] { 450L, 200L }, column(q, 2));
        assertArrayEquals(new Object[] { 3, 2 }, column(q, 3));
        assertArrayEquals(new Object[] { 150.0, 100.0 }, column(q, 4));

        QueryTable byColumn = run("SELECT dept, MIN(first) AS f FROM emp GROUP BY dept ORDER BY dept");
        assertArrayEquals(new Object[] { "dev", "ops", "sales" }, column(byColumn, 1));
        assertArrayEquals(new Object[] { "Ann", "Cy", "Di" }, column(byColumn, 2));

        // aggregates without GROUP BY make one row, even over no rows
        QueryTable none = run("SELECT COUNT(*) AS n, MAX(salary) AS top FROM emp WHERE dept = 'none'");
        assertEquals(1, none.getRowCount());
        assertEquals(0, none.getRow(0).getColumn(0));
        assertNull(none.getRow(0).getColumn(1));
    }

    @Test
    void unknownNamesAreRefused() {
        assertEquals("Column nope is not in table emp.",
                assertThrows(imqException.class, () -> run("SELECT nope FROM emp")).getMessage());
        assertEquals("Column missing is not in table emp.",
                assertThrows(imqException.class, () -> run("SELECT first FROM emp WHERE missing > 1")).getMessage());
        assertEquals("Column x is not in table emp.",
                assertThrows(imqException.class, () -> run("SELECT COUNT(*) FROM emp GROUP BY x")).getMessage());
        assertEquals("Table named other is not a query of this page.",
                assertThrows(imqException.class, () -> run("SELECT a FROM other")).getMessage());
    }

    @Test
    void expressionsTheColumnRefusesAreRefused() {
        // a numeric operator over strings has no string form
        assertEquals("The operator - needs numeric operands.",
                assertThrows(imqException.class, () -> run("SELECT first - last FROM emp")).getMessage());
        assertEquals("The operator * needs numeric operands.",
                assertThrows(imqException.class, () -> run("SELECT a * 2 AS twice FROM raw")).getMessage());
        // a select column neither grouped on nor aggregated
        assertEquals("Column FIRST must be in the GROUP BY clause or in an aggregate.",
                assertThrows(imqException.class, () -> run("SELECT first, SUM(salary) FROM emp GROUP BY dept")).getMessage());
        assertEquals("Column FIRST must be in the GROUP BY clause or in an aggregate.",
                assertThrows(imqException.class, () -> run("SELECT first, COUNT(*) FROM emp")).getMessage());
        assertEquals("An aggregate is not allowed in the WHERE clause.",
                assertThrows(imqException.class, () -> run("SELECT first FROM emp WHERE SUM(salary) > 1")).getMessage());
        assertEquals("Query of queries syntax error at \"FROM\".",
                assertThrows(imqException.class, () -> run("SELECT first, FROM emp")).getMessage());
    }
}
