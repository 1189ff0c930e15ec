/*
 * Runs stored procedures and an insert from pages against a local PostgreSQL server. start
 * connects directly over JDBC to recreate table cf_note and two plpgsql functions: cf_lists hands
 * back two refcursors as OUT parameters, and cf_cursors returns a set of refcursors. It then
 * starts the web application with a "pg" datasource, built by QueryTagTest's helpers. Each test
 * requests a page through QueryTagTest.request and compares "status body". stop closes the web
 * application first, then drops what start created.
 */
package coldfusion.tagext.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * The paths the datasource service takes for PostgreSQL (the server .ci/run starts on 127.0.0.1:5432, user
 * postgres without a password), from pages: result sets of refcursor out parameters, and updates answered by their count only.
 */
class PostgresQueryTest {

    /**
     * The direct setup connection and the "pg" datasource use the same URL, so pages see the
     * objects start made.
     */
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/postgres";

    /**
     * JUnit creates this web root once for the class because the field is static.
     */
    @TempDir
    static Path web;

    static WebAppServer server;

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement s = c.createStatement()) {
            // IF EXISTS lets start run again after an earlier run left the table behind.
            s.execute("DROP TABLE IF EXISTS cf_note");
            s.execute("CREATE TABLE cf_note (id SERIAL PRIMARY KEY, body VARCHAR(20))");
            // cf_lists(lim) opens small on n = 1..lim and big on n*100 named hundred. With lim 3
            // that is 1,2,3 and 100,200,300.
            s.execute("CREATE OR REPLACE FUNCTION cf_lists(IN lim INT, OUT small REFCURSOR, OUT big REFCURSOR) AS $$ BEGIN"
                    + " OPEN small FOR SELECT n FROM generate_series(1, lim) n;"
                    + " OPEN big FOR SELECT n * 100 AS hundred FROM generate_series(1, lim) n; END $$ LANGUAGE plpgsql");
            // cf_cursors returns two cursors in order: one row 'x', then the two rows 'y' and 'z'.
            s.execute("CREATE OR REPLACE FUNCTION cf_cursors() RETURNS SETOF REFCURSOR AS $$ DECLARE a REFCURSOR; b REFCURSOR; BEGIN"
                    + " OPEN a FOR SELECT 'x' AS letter; RETURN NEXT a; OPEN b FOR SELECT 'y' AS letter UNION ALL SELECT 'z'; RETURN NEXT b;"
                    + " END $$ LANGUAGE plpgsql");
        }
        // The datasource is named "pg", with the same user and empty password as the setup
        // connection.
        server = QueryTagTest.start(web, QueryTagTest.datasource("pg", "org.postgresql.Driver", URL, "postgres", ""));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement s = c.createStatement()) {
            s.execute("DROP TABLE cf_note");
            s.execute("DROP FUNCTION cf_lists");
            s.execute("DROP FUNCTION cf_cursors");
        }
    }

    @Test
    void refcursorsBecomeTheProcedureResults() throws Exception {
        // Result sets 1 and 2 follow the order of the OUT cursors. maxrows 2 cuts big to 100 and
        // 200, so hundred[2] is 200 while small keeps 3 rows.
        assertEquals("200 3|2|hundred|200", QueryTagTest.request(server, web, "lists.cfm", "<cfstoredproc procedure=\"cf_lists\" datasource=\"pg\">"
                + "<cfprocparam cfsqltype=\"cf_sql_integer\" value=\"3\"><cfprocresult name=\"small\" resultset=\"1\">"
                + "<cfprocresult name=\"big\" resultset=\"2\" maxrows=\"2\"></cfstoredproc>"
                + "<cfoutput>#small.recordCount#|#big.recordCount#|#big.columnList#|#big.hundred[2]#</cfoutput>"));
        // x.letter reads the first row of cursor one ('x'), and yz counts the two rows of cursor
        // two.
        assertEquals("200 x|2", QueryTagTest.request(server, web, "cursors.cfm", "<cfstoredproc procedure=\"cf_cursors\" datasource=\"pg\">"
                + "<cfprocresult name=\"x\" resultset=\"1\"><cfprocresult name=\"yz\" resultset=\"2\"></cfstoredproc>"
                + "<cfoutput>#x.letter#|#yz.recordCount#</cfoutput>"));
    }

    @Test
    void aResultNumberTakesThatCursorAlone() throws Exception {
        // Naming only result set 2 still gives the big cursor with all three rows, so hundred[3]
        // is 300.
        assertEquals("200 hundred|300", QueryTagTest.request(server, web, "second.cfm", "<cfstoredproc procedure=\"cf_lists\" datasource=\"pg\">"
                + "<cfprocparam cfsqltype=\"cf_sql_integer\" value=\"3\"><cfprocresult name=\"r\" resultset=\"2\"></cfstoredproc>"
                + "<cfoutput>#r.columnList#|#r.hundred[3]#</cfoutput>"));
        // Result set 2 alone is the second cursor, whose second row is 'z'.
        assertEquals("200 2|z", QueryTagTest.request(server, web, "secondcursor.cfm", "<cfstoredproc procedure=\"cf_cursors\" datasource=\"pg\">"
                + "<cfprocresult name=\"r\" resultset=\"2\"></cfstoredproc><cfoutput>#r.recordCount#|#r.letter[2]#</cfoutput>"));
    }

    @Test
    void anInsertIsAnsweredByItsCountWithoutKeys() throws Exception {
        // The insert's result has recordCount 1. Reading generatedKey raises an error, which the
        // cfcatch prints as "no key".
        assertEquals("200 1|no key", QueryTagTest.request(server, web, "insert.cfm", "<cfquery datasource=\"pg\" result=\"ins\">"
                + "INSERT INTO cf_note (body) VALUES (<cfqueryparam value=\"hello\" cfsqltype=\"cf_sql_varchar\">)</cfquery>"
                + "<cfoutput>#ins.recordCount#|</cfoutput><cftry><cfoutput>#ins.generatedKey#</cfoutput><cfcatch>no key</cfcatch></cftry>"));
    }
}
