package coldfusion.tagext.sql;

import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.net.TagPage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static coldfusion.tagext.sql.QueryTagTest.get;
import static coldfusion.tagext.sql.QueryTagTest.param;
import static coldfusion.tagext.sql.QueryTagTest.procparam;
import static coldfusion.tagext.sql.QueryTagTest.procresult;
import static coldfusion.tagext.sql.QueryTagTest.query;
import static coldfusion.tagext.sql.QueryTagTest.storedproc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The paths the datasource service takes for PostgreSQL (the server .ci/run starts on 127.0.0.1:5432, user
 * postgres without a password): result sets of refcursor out parameters, and updates answered by their count only.
 */
class PostgresQueryTest {

    static final String URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
    static DataSourceService before;

    @BeforeAll
    static void database() throws Exception {
        before = ServiceFactory.getDataSourceService();
        try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS cf_note");
            s.execute("CREATE TABLE cf_note (id SERIAL PRIMARY KEY, body VARCHAR(20))");
            s.execute("CREATE OR REPLACE FUNCTION cf_lists(IN lim INT, OUT small REFCURSOR, OUT big REFCURSOR) AS $$ BEGIN"
                    + " OPEN small FOR SELECT n FROM generate_series(1, lim) n;"
                    + " OPEN big FOR SELECT n * 100 AS hundred FROM generate_series(1, lim) n; END $$ LANGUAGE plpgsql");
            s.execute("CREATE OR REPLACE FUNCTION cf_cursors() RETURNS SETOF REFCURSOR AS $$ DECLARE a REFCURSOR; b REFCURSOR; BEGIN"
                    + " OPEN a FOR SELECT 'x' AS letter; RETURN NEXT a; OPEN b FOR SELECT 'y' AS letter UNION ALL SELECT 'z'; RETURN NEXT b;"
                    + " END $$ LANGUAGE plpgsql");
        }
        QueryTagTest.start(QueryTagTest.datasource("pg", "org.postgresql.Driver", URL, "postgres", ""));
    }

    @AfterAll
    static void restore() throws SQLException {
        ServiceFactory.setDataSourceService(before);
        try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement s = c.createStatement()) {
            s.execute("DROP TABLE cf_note");
            s.execute("DROP FUNCTION cf_lists");
            s.execute("DROP FUNCTION cf_cursors");
        }
    }

    @Test
    void refcursorsBecomeTheProcedureResults() throws Throwable {
        TagPage p = TagPage.run(null, page -> storedproc(page, t -> {
            t.setDatasource("pg");
            t.setProcedure("cf_lists");
        }, procparam("in", "cf_sql_integer", 3, null), procresult("small", 1, -1), procresult("big", 2, 2)));
        QueryTable small = (QueryTable) p._get("small");
        QueryTable big = (QueryTable) p._get("big");
        assertEquals(3, small.getRecordCount());
        assertEquals(2, big.getRecordCount());
        assertEquals("hundred", big.getColumnList()[0]);
        assertEquals(200, big.getColumn(1).get(1));

        p = TagPage.run(null, page -> storedproc(page, t -> {
            t.setDatasource("pg");
            t.setProcedure("cf_cursors");
        }, procresult("x", 1, -1), procresult("yz", 2, -1)));
        assertEquals("x", ((QueryTable) p._get("x")).getColumn(1).get(0));
        assertEquals(2, ((QueryTable) p._get("yz")).getRecordCount());
    }

    @Test
    void anInsertIsAnsweredByItsCountWithoutKeys() throws Throwable {
        TagPage p = TagPage.run(null, page -> query(page, t -> {
            t.setDatasource("pg");
            t.setResult("ins");
        }, "INSERT INTO cf_note (body) VALUES (", param("hello", "cf_sql_varchar"), ")"));
        assertEquals(1, get(p, "ins", "RECORDCOUNT"));
        assertFalse(((java.util.Map) p._get("ins")).containsKey("GENERATEDKEY"));
    }
}
