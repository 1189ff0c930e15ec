/*
 * Runs query of queries through pages served by a WebAppServer that QueryTagTest starts with one
 * H2 datasource, hr. start creates the emp table of six rows in a named in-memory database, kept
 * alive by DB_CLOSE_DELAY=-1 and the static connection db; stop closes the server and then that
 * connection. select builds a page that reads emp and then runs the given SQL as q. Its result is
 * the status code followed by the page output. The last test calls QueryOfQueries.executeQuery
 * directly on a table whose columns have no type.
 */
package coldfusion.sql.imq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.sql.QueryTagTest;
import coldfusion.test.WebAppServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * cfquery dbtype="query" in pages requested from the web application: a SELECT over the query emp that
 * the page reads from an H2 database ("hr") with cfquery.
 */
class QueryOfQueriesTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database open, so the server's own connections see the
     * table created here.
     */
    static final String URL = "jdbc:h2:mem:cfqoq;DB_CLOSE_DELAY=-1";

    /**
     * Every page begins with this query, which makes emp a query of the page for the SELECT that
     * follows.
     */
    static final String EMP = "<cfquery name=\"emp\" datasource=\"hr\">SELECT * FROM emp</cfquery>";

    @TempDir
    static Path web;

    static WebAppServer server;

    static Connection db;

    @BeforeAll
    static void start() throws Exception {
        db = DriverManager.getConnection(URL, "sa", "pw");
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE emp (first VARCHAR(20), last VARCHAR(20), dept VARCHAR(10), salary INT)");
            s.execute("INSERT INTO emp VALUES ('Ann', 'Lee', 'dev', 100), ('Bob', 'Kim', 'dev', 150), ('Cy', 'Fox', 'ops', 90),"
                    + " ('Di', 'Roe', 'sales', 120), ('Ed', 'Poe', 'dev', 200), ('Flo', 'Ray', 'sales', 80)");
        }
        // The datasource uses the same URL and credentials as db, so pages read the rows inserted
        // above.
        server = QueryTagTest.start(web, QueryTagTest.datasource("hr", "org.h2.Driver", URL, "sa", "pw"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        db.close();
    }

    /** The output of a page that reads emp and then runs the query of queries as q. */
    static String select(String name, String sql, String output) throws Exception {
        // The page is written under web with the given name, and output is appended after the
        // second cfquery.
        return QueryTagTest.request(server, web, name, EMP + "<cfquery dbtype=\"query\" name=\"q\">" + sql + "</cfquery>" + output);
    }

    @Test
    void expressionColumnsWithAliasesWhereAndOrderBy() throws Exception {
        // Traced through the data: Ed has salary 200, giving yearly 2400 and 201 in the fourth
        // column. That unaliased column is named Column_3. Cy is dropped by NOT dept = 'ops' and
        // Flo by salary >= 100. Both + on text and || concatenate, the alias code works without
        // AS, and the table name EMP matches emp.
        assertEquals("200 fullname,code,yearly,Column_3|Ed Poe,dev-Ed,2400,201;Bob Kim,dev-Bob,1800,151;Di Roe,sales-Di,1440,121;"
                + "Ann Lee,dev-Ann,1200,101;", select("select.cfm", "SELECT first + ' ' + last AS fullname, dept || '-' || first code,"
                + " salary * 12 AS yearly, salary + 1 FROM EMP WHERE salary >= 100 AND NOT dept = 'ops' ORDER BY yearly DESC, fullname",
                "<cfoutput>#q.columnList#|</cfoutput><cfoutput query=\"q\">#fullname#,#code#,#yearly#,#column_3#;</cfoutput>"));
        // ORDER BY a column that is not selected
        assertEquals("200 FIRST|Flo,Cy,Ann,Di,", select("unselected.cfm", "SELECT first FROM emp WHERE salary < 130 ORDER BY salary",
                "<cfoutput>#q.columnList#|<cfloop query=\"q\">#first#,</cfloop></cfoutput>"));
    }

    @Test
    void groupByAliasWithAggregatesAndHaving() throws Exception {
        // GROUP BY can name the alias d. For dev, 100+150+200 gives total 450 over 3 rows with
        // mean 150; for sales, 120+80 gives 200 over 2 rows with mean 100. ops has a single row,
        // so HAVING drops it.
        assertEquals("200 d,total,n,mean|dev:450:3:150;sales:200:2:100;", select("group.cfm", "SELECT dept AS d, SUM(salary) AS total,"
                + " COUNT(*) AS n, AVG(salary) AS mean FROM emp GROUP BY d HAVING COUNT(*) > 1 ORDER BY total DESC",
                "<cfoutput>#q.columnList#|</cfoutput><cfoutput query=\"q\">#d#:#total#:#n#:#mean#;</cfoutput>"));
        // MIN on text compares strings, so Ann, Cy and Di are the smallest first names in their
        // departments.
        assertEquals("200 dev-Ann;ops-Cy;sales-Di;", select("bycolumn.cfm", "SELECT dept, MIN(first) AS f FROM emp GROUP BY dept ORDER BY dept",
                "<cfoutput query=\"q\">#dept#-#f#;</cfoutput>"));
        // aggregates without GROUP BY make one row, even over no rows
        assertEquals("200 1:0:", select("none.cfm", "SELECT COUNT(*) AS n, MAX(salary) AS top FROM emp WHERE dept = 'none'",
                "<cfoutput>#q.recordCount#:#q.n#:#q.top#</cfoutput>"));
    }

    @Test
    void unknownColumnsAndRefusedExpressionsAnsweredWithTheEngineError() throws Exception {
        // Each refused query reaches the page as status 500 with the exception's class and
        // message.
        assertEquals("500 coldfusion.sql.imq.imqException: Column nope is not in table emp.", select("nope.cfm", "SELECT nope FROM emp", ""));
        assertEquals("500 coldfusion.sql.imq.imqException: Column x is not in table emp.", select("groupx.cfm", "SELECT COUNT(*) FROM emp GROUP BY x", ""));
        // Only queries of the page count as tables, and other is not one.
        assertEquals("500 coldfusion.sql.imq.imqException: Table named other is not a query of this page.", select("other.cfm", "SELECT a FROM other", ""));
        // - needs numbers, whereas + on text concatenates, as in the first test.
        assertEquals("500 coldfusion.sql.imq.imqException: The operator - needs numeric operands.", select("minus.cfm", "SELECT first - last FROM emp", ""));
        assertEquals("500 coldfusion.sql.imq.imqException: Column FIRST must be in the GROUP BY clause or in an aggregate.",
                select("notgrouped.cfm", "SELECT first, SUM(salary) FROM emp GROUP BY dept", ""));
        // An aggregate without GROUP BY puts all rows in one group, so a bare column is refused
        // just as with an explicit GROUP BY.
        assertEquals("500 coldfusion.sql.imq.imqException: Column FIRST must be in the GROUP BY clause or in an aggregate.",
                select("implicit.cfm", "SELECT first, COUNT(*) FROM emp", ""));
        assertEquals("500 coldfusion.sql.imq.imqException: An aggregate is not allowed in the WHERE clause.", select("where.cfm", "SELECT first FROM emp WHERE SUM(salary) > 1", ""));
        assertEquals("500 coldfusion.sql.imq.imqException: Query of queries syntax error at \"FROM\".", select("syntax.cfm", "SELECT first, FROM emp", ""));
        // The token 1.2.3 is reported as the point of the syntax error.
        assertEquals("500 coldfusion.sql.imq.imqException: Query of queries syntax error at \"1.2.3\".", select("number.cfm", "SELECT salary + 1.2.3 FROM emp", ""));
    }

    @Test
    void maxrowsLimitsTheRows() throws Exception {
        // maxrows cuts the six rows of emp down to two.
        assertEquals("200 2", QueryTagTest.request(server, web, "maxrows.cfm", EMP
                + "<cfquery dbtype=\"query\" name=\"q\" maxrows=\"2\">SELECT first FROM emp</cfquery><cfoutput>#q.recordCount#</cfoutput>"));
    }

    /** A query without column types (as QueryNew makes it, which pages lack): + concatenates, * is refused. */
    @Test
    void columnsOfUnknownType() throws Exception {
        // Built from names only, so the columns carry no type and the values set below stay
        // strings.
        QueryTable raw = new QueryTable(2, new String[] { "a", "b" });
        raw.setField(1, 1, "1", false);
        raw.setField(1, 2, "2", false);
        raw.setField(2, 1, "x", false);
        raw.setField(2, 2, "y", false);
        Struct variables = new Struct();
        variables.put("raw", raw);
        // Row 1 holds 1 and 2, row 2 holds x and y. With untyped columns + concatenates even the
        // digits, giving 12 rather than 3.
        QueryTable q = QueryOfQueries.executeQuery("SELECT a + b AS ab FROM raw", variables, -1);
        assertEquals("12", q.getRow(0).getColumn(0));
        assertEquals("xy", q.getRow(1).getColumn(0));
        // * refuses the same untyped columns and reports the message without the page's class
        // prefix.
        assertEquals("The operator * needs numeric operands.",
                assertThrows(imqException.class, () -> QueryOfQueries.executeQuery("SELECT a * 2 AS twice FROM raw", variables, -1)).getMessage());
    }
}
