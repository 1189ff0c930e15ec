/*
 * Drives cfquery, cfqueryparam and cfstoredproc through pages against an in-memory H2 database.
 * start opens a direct connection, creates table item, and binds TIMES and TWICE to the static
 * methods times and twice. It then writes a seed and a neo-datasource.xml with "shop" and "down"
 * into the server root's lib and starts the web application. request rewrites a page under a given
 * name and returns "status body"; PostgresQueryTest uses datasource, start and request as well.
 * All tests share the item table, and several insert rows with fixed ids so their queries pick out
 * only their own rows.
 */
package coldfusion.tagext.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.compiler.NeoTranslator;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.Executive;
import coldfusion.sql.QueryTable;
import coldfusion.test.WebAppServer;
import coldfusion.util.PasswordUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * cfquery with cfqueryparam, cfstoredproc with cfprocparam and cfprocresult, and the query read with cfoutput and
 * cfloop, in pages requested from the web application started in-process, whose server root's neo-datasource.xml
 * names an H2 database the test makes ("shop") and a server that refuses connections ("down").
 */
public class QueryTagTest {

    /**
     * The web root, created once by JUnit, where request writes the pages.
     */
    @TempDir
    static Path web;

    /**
     * A named in-memory database. DB_CLOSE_DELAY=-1 keeps it alive when connections close, so the
     * datasource sees what db created.
     */
    static final String URL = "jdbc:h2:mem:cfpages;DB_CLOSE_DELAY=-1";

    static WebAppServer server;

    /**
     * The test's own connection for setup and direct changes; closed in stop.
     */
    static Connection db;

    /** The tag handlers the pages use, found by name at translation. */
    static final Class<?>[] TAGS = { QueryTag.class, QueryparamTag.class, StoredprocTag.class, ProcparamTag.class, ProcresultTag.class,
            coldfusion.tagext.io.OutputTag.class, coldfusion.tagext.lang.LoopTag.class };

    /** H2 procedure TIMES(product inout, factor in): one row, the product. */
    public static ResultSet times(Integer product, int factor) {
        // H2 may call this with a null product just to learn the columns, so a row is added only
        // for a real call. For example, 7 and 6 give one row with 42.
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("PRODUCT", Types.INTEGER, 10, 0);
        if (product != null) { // null when H2 asks for the columns only
            rs.addRow(product * factor);
        }
        return rs;
    }

    /**
     * TWICE(21) returns 42, which the stored procedure test reads as the status code.
     */
    public static int twice(int x) {
        return 2 * x;
    }

    /** A datasource entry of neo-datasource.xml, its password encrypted with the test's seed, its clientinfo flags off. */
    public static String datasource(String name, String driverClass, String url, String user, String password) {
        // The password is encrypted with the same seed that start writes to seed.properties. Every
        // other value is inserted into the XML exactly as given.
        return "<entry key=\"" + name + "\"><map><entry key=\"name\"><string>" + name + "</string></entry>"
                + "<entry key=\"class\"><string>" + driverClass + "</string></entry><entry key=\"url\"><string>" + url + "</string></entry>"
                + "<entry key=\"username\"><string>" + user + "</string></entry><entry key=\"password\"><string>"
                + PasswordUtils.encryptPassword(password, "seed-of-the-test") + "</string></entry><entry key=\"clientinfo\"><map>"
                + "<entry key=\"ClientHostName\"><boolean>false</boolean></entry><entry key=\"ClientUser\"><boolean>false</boolean></entry>"
                + "<entry key=\"ApplicationName\"><boolean>false</boolean></entry></map></entry></map></entry>";
    }

    /** Starts the web application over a server root holding the datasources (and the seed their passwords are encrypted with). */
    public static WebAppServer start(Path web, String datasources) throws Exception {
        // Pages are translated when requested, so the translator is set before the server starts.
        TemplateClassLoader.setTranslator(NeoTranslator::translate);
        WebAppServer s = new WebAppServer();
        // Both configuration files are written into the server root's lib before the server
        // starts.
        File lib = new File(s.getServerRoot(), "lib");
        Files.writeString(new File(lib, "seed.properties").toPath(), "seed=seed-of-the-test\n");
        // The first map holds the datasource entries, and the second sets maxcachecount to 100.
        Files.writeString(new File(lib, "neo-datasource.xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><vector><map>" + datasources
                + "</map><map><entry key=\"maxcachecount\"><int>100</int></entry></map></vector>");
        // The test's web root comes before src/main/webapp in the collection, so a page written
        // there is looked up first.
        s.getContext().setBaseResource(new ResourceCollection(Resource.newResource(web.toFile()), Resource.newResource(new File("src/main/webapp"))));
        return s.start();
    }

    /** Writes the page and requests it: the status and the body. */
    public static String request(WebAppServer server, Path web, String name, String text) throws Exception {
        File page = web.resolve(name).toFile();
        // For a new file lastModified is 0, so max(2000, the write time) keeps the write time. For
        // a rewritten page the time is pushed at least 2 s past the old one, so a change to an
        // existing page name gets a newer time stamp.
        long before = page.lastModified();
        Files.writeString(page.toPath(), text);
        page.setLastModified(Math.max(before + 2000, page.lastModified()));
        HttpResponse<byte[]> r = server.post("/" + name);
        return r.statusCode() + " " + new String(r.body(), StandardCharsets.UTF_8);
    }

    static String run(String name, String text) throws Exception {
        return request(server, web, name, text);
    }

    @BeforeAll
    static void start() throws Exception {
        // The first connection creates the database with sa and pw, the same credentials the shop
        // datasource uses.
        db = DriverManager.getConnection(URL, "sa", "pw");
        db.createStatement().execute("CREATE TABLE item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), price DECIMAL(6,2),"
                + " added TIMESTAMP, note CLOB)");
        // CREATE ALIAS binds the SQL name to the public static method by its class and method
        // name.
        db.createStatement().execute("CREATE ALIAS TIMES FOR \"" + QueryTagTest.class.getName() + ".times\"");
        db.createStatement().execute("CREATE ALIAS TWICE FOR \"" + QueryTagTest.class.getName() + ".twice\"");
        // "down" points at port 1 on loopback; errorsAsTheServiceAnswersThem expects a refused
        // connection there.
        server = start(web, datasource("shop", "org.h2.Driver", URL, "sa", "pw")
                + datasource("down", "org.h2.Driver", "jdbc:h2:tcp://127.0.0.1:1/none", "sa", "pw"));
    }

    @AfterAll
    static void stop() throws Exception {
        // The web application closes before db, so the database stays open while the server shuts
        // down.
        server.close();
        db.close();
    }

    @Test
    void queryWithParametersReadInThePage() throws Exception {
        // A 300-character value for the CLOB column.
        String note = "x".repeat(300);
        // ins holds the last insert of the loop. upd counts 2 rows, because the list value
        // "ink;pad" is split on ";". The datasource name "SHOP" finds "shop". q shows only ink and
        // pad, with price 4.00 and the timestamp as {ts ...}. first has one row because of
        // maxrows, and the empty query prints nothing.
        assertEquals("200 3,1|2|2|ID,NAME,PRICE,ADDED,NOTE|ink|pad|4.00|{ts '2024-03-01 10:15:00'}|" + note + "|1:ink=4.00;2:pad=4.00;|1-ink-2,2-pad-3,|1|",
                run("select.cfm", "<cfloop list=\"pen,ink,pad\" index=\"n\"><cfquery datasource=\"shop\" result=\"ins\">"
                + "INSERT INTO item (name, price, added, note) VALUES (<cfqueryparam value=\"#n#\" cfsqltype=\"cf_sql_varchar\">,"
                + " <cfqueryparam value=\"2.50\" cfsqltype=\"cf_sql_decimal\">, <cfqueryparam value=\"2024-03-01 10:15:00\""
                + " cfsqltype=\"CF_SQL_TIMESTAMP\">, <cfqueryparam value=\"" + note + "\" cfsqltype=\"cf_sql_clob\">)</cfquery></cfloop>"
                + "<cfquery datasource=\"SHOP\" result=\"upd\">UPDATE item SET price = <cfqueryparam value=\"4\" cfsqltype=\"cf_sql_numeric\">"
                + " WHERE name IN (<cfqueryparam value=\"ink;pad\" list=\"true\" separator=\";\">)</cfquery>"
                + "<cfquery name=\"q\" datasource=\"shop\" timeout=\"5\">SELECT id, name, price, added, note FROM item"
                + " WHERE price > <cfqueryparam value=\"3.0\" cfsqltype=\"cf_sql_double\"> ORDER BY id</cfquery>"
                + "<cfquery name=\"first\" datasource=\"shop\" maxrows=\"1\">SELECT name FROM item ORDER BY id</cfquery>"
                + "<cfoutput>#ins.generatedKey#,#ins.recordCount#|#upd.recordCount#|#q.recordCount#|#q.columnList#|#q.name#|#q.name[2]#"
                + "|#q[\"price\"][1]#|#q.added#|#q.note#|</cfoutput>"
                + "<cfoutput query=\"q\">#currentRow#:#name#=#price#;</cfoutput>|"
                + "<cfoutput><cfloop query=\"q\">#q.currentRow#-#q.name#-#id#,</cfloop>|#first.recordCount#</cfoutput>"
                + "<cfquery name=\"none\" datasource=\"shop\">SELECT name FROM item WHERE 1 = 0</cfquery>|<cfoutput query=\"none\">#name#</cfoutput>"));
    }

    @Test
    void aQueryLoopLeftByAnErrorOrAReturnEndsItsLoop() throws Exception {
        // An inline two-row table, l1 and l2, read with no stored table.
        String q = "<cfquery name=\"q\" datasource=\"shop\">SELECT * FROM (VALUES ('l1'), ('l2')) AS v(name)</cfquery>";
        // After the loop, currentRow reads 1, and a bare name is no longer found, so the catch
        // prints "none".
        String after = "<cfoutput>#q.currentRow#|</cfoutput><cftry><cfoutput>#name#</cfoutput><cfcatch>none</cfcatch></cftry>";
        // A throw on row 2 leaves the loop for the cfcatch, and afterwards the query is no longer
        // being looped.
        assertEquals("200 caught|1|none", run("loopthrow.cfm", q + "<cftry><cfloop query=\"q\"><cfif q.currentRow EQ 2><cfthrow message=\"x\">"
                + "</cfif></cfloop><cfcatch>caught|</cfcatch></cftry>" + after));
        // A cfreturn on row 2 returns l2, and the loop still ends.
        assertEquals("200 l2|1|none", run("loopreturn.cfm", q + "<cffunction name=\"f\"><cfloop query=\"q\"><cfif q.currentRow EQ 2>"
                + "<cfreturn name></cfif></cfloop></cffunction><cfoutput>#f()#|</cfoutput>" + after));
    }

    @Test
    void bigintTimeAndNoNumberParameters() throws Exception {
        // A table of this test's own, so its rows are not mixed with item's.
        db.createStatement().execute("CREATE TABLE kept (n BIGINT, t TIME)");
        // 9007199254740993 is 2^53+1, which a double cannot hold, so it must come back exact. A
        // time param given a full timestamp keeps only 12:00:00, and ORDER BY t puts 07:30:00
        // first.
        assertEquals("200 9007199254740993,07:30:00,12:00:00", run("kept.cfm", "<cfquery datasource=\"shop\">INSERT INTO kept VALUES"
                + " (<cfqueryparam value=\"9007199254740993\" cfsqltype=\"cf_sql_bigint\">, <cfqueryparam value=\"07:30:00\" cfsqltype=\"cf_sql_time\">),"
                + " (1, <cfqueryparam value=\"1970-01-01 12:00:00\" cfsqltype=\"cf_sql_time\">)</cfquery><cfquery name=\"q\" datasource=\"shop\">"
                + "SELECT CAST(n AS VARCHAR(20)) AS n, CAST(t AS VARCHAR(8)) AS t FROM kept ORDER BY t</cfquery><cfoutput>#q.n[1]#,#q.t[1]#,#q.t[2]#</cfoutput>"));
        // "twelve" has no digits, and "1.5e" has an exponent marker with none after it. Each gives
        // an expression error that the page catches and prints.
        for (String bad : new String[] { "twelve", "1.5e" }) {
            assertEquals("200 Expression: The value " + bad + " cannot be converted to a number.", run("nonumber.cfm", "<cftry><cfquery datasource=\"shop\">"
                    + "SELECT <cfqueryparam value=\"" + bad + "\" cfsqltype=\"cf_sql_numeric\"></cfquery><cfcatch type=\"expression\">"
                    + "<cfoutput>#cfcatch.type#: #cfcatch.message#</cfoutput></cfcatch></cftry>"));
        }
    }

    @Test
    void cachedQueriesAnsweredFromTheCacheUntilRemoved() throws Exception {
        // The fixed id 100 makes the cached query select exactly one known row.
        db.createStatement().execute("INSERT INTO item (id, name) VALUES (100, 'old')");
        // cachedwithin is a span in days, so 0.05 is 72 minutes, far longer than the test runs.
        String page = "<cfquery name=\"c\" datasource=\"shop\" result=\"r\" cachedwithin=\"0.05\">SELECT name FROM item WHERE id ="
                + " <cfqueryparam value=\"100\" cfsqltype=\"cf_sql_integer\"></cfquery><cfoutput>#c.name#,#r.cached#</cfoutput>";
        assertEquals("200 old,false", run("cached.cfm", page));
        db.createStatement().execute("UPDATE item SET name = 'new' WHERE id = 100");
        // The row now says 'new', but the second run is answered from the cache, so it prints
        // old,true.
        assertEquals("200 old,true", run("cached.cfm", page));
        // The datasource service is cast to Executive to inspect and remove cache entries.
        Executive exec = (Executive) ServiceFactory.getDataSourceService();
        assertEquals(1, exec.getCachedQueries().size());
        // removed by the hash of its SQL, datasource and values, as the query's key was made
        FusionContext.setCurrent(new FusionContext());
        try {
            Array values = new Array(1);
            values.add(100);
            // The SQL is lower-cased and the datasource given as "Shop", yet the test expects this
            // to remove the entry the page made.
            exec.removeCachedQuery("select name from item where id = ?", "Shop", values, null);
        } finally {
            FusionContext.setCurrent(null);
        }
        // With the entry gone, the query runs again, printing the new name uncached.
        assertEquals("200 new,false", run("cached.cfm", page));

        // A cachedafter date in the past: the first run executes, and the second is answered from
        // the cache.
        String after = "<cfquery name=\"c\" datasource=\"shop\" result=\"r\" cachedafter=\"2000-01-01\">SELECT name FROM item WHERE id = 100"
                + "</cfquery><cfoutput>#r.cached#</cfoutput>";
        assertEquals("200 false", run("after.cfm", after));
        assertEquals("200 true", run("after.cfm", after));
        // Purging leaves the cache empty for the tests that follow.
        exec.purgeQueryCache(false);
        assertTrue(exec.getCachedQueries().isEmpty());
    }

    @Test
    void hashExpressionsInTheBodyAreRead() throws Exception {
        // #t# and #n# are evaluated in the SQL body, so the table is item and the inserted name is
        // 'Fhash'.
        assertEquals("200 Fhash", run("hashes.cfm", "<cfset t=\"item\"><cfset n=\"hash\"><cfquery datasource=\"shop\">INSERT INTO #t# (id, name)"
                + " VALUES (201, 'F#n#')</cfquery><cfquery name=\"x\" datasource=\"shop\">SELECT name FROM #t# WHERE id = 201</cfquery>"
                + "<cfoutput>#x.name#</cfoutput>"));
    }

    @Test
    void singleQuotesOfVariablesDoubledUnlessPreserved() throws Exception {
        // who holds a single quote, and inside '#who#' it is doubled so the SQL reads 'O''Hara'.
        // preserveSingleQuotes keeps cond's doubled quote as written, so the count of 1 matches
        // the single row with id 202.
        assertEquals("200 O'Hara,1", run("quotes.cfm", "<cfset who=\"O'Hara\"><cfset cond=\"name = 'O''Hara'\"><cfoutput>"
                + "<cfquery datasource=\"shop\">INSERT INTO item (id, name) VALUES (202, '#who#')</cfquery>"
                + "<cfquery name=\"x\" datasource=\"shop\">SELECT name FROM item WHERE name = '#who#'</cfquery>"
                + "<cfquery name=\"y\" datasource=\"shop\">SELECT COUNT(*) AS n FROM item WHERE #preserveSingleQuotes(cond)#</cfquery>"
                + "#x.name#,#y.n#</cfoutput>"));
    }

    @Test
    void cachedQueryAnswersOnlyTheSameSqlAndMaxrows() throws Exception {
        // a and b differ only in the case of a string literal, and must not share an entry, so b
        // gives a7 uncached. c and d share SQL but not maxrows, so d returns all 4 rows uncached.
        String page = "<cfquery name=\"a\" datasource=\"shop\" cachedwithin=\"0.05\">SELECT 'A7' AS code</cfquery>"
                + "<cfquery name=\"b\" datasource=\"shop\" cachedwithin=\"0.05\" result=\"r\">SELECT 'a7' AS code</cfquery>"
                + "<cfquery name=\"c\" datasource=\"shop\" cachedwithin=\"0.05\" maxrows=\"1\">SELECT X FROM SYSTEM_RANGE(1, 4)</cfquery>"
                + "<cfquery name=\"d\" datasource=\"shop\" cachedwithin=\"0.05\" maxrows=\"4\" result=\"s\">SELECT X FROM SYSTEM_RANGE(1, 4)"
                + "</cfquery><cfoutput>#b.code#,#r.cached#|#d.recordCount#,#s.cached#</cfoutput>";
        // The finally block purges these entries so they do not change the cache counts other
        // tests check.
        try {
            assertEquals("200 a7,false|4,false", run("cachekey.cfm", page));
        } finally {
            ((Executive) ServiceFactory.getDataSourceService()).purgeQueryCache(false);
        }
    }

    @Test
    void aQueryIsSerializedAndReadBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The QueryTable is built from a live result set and written to a byte buffer.
        try (ResultSet rs = db.createStatement().executeQuery("SELECT 1 AS one, 'a' AS two"); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new QueryTable(rs));
        }
        QueryTable q = (QueryTable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // H2 upper-cases unquoted aliases, so the columns come back as ONE and TWO.
        assertArrayEquals(new String[] { "ONE", "TWO" }, q.getColumnList());
        assertTrue(q.next());
        assertEquals("a", q.getString("TWO"));
        assertFalse(q.next());
    }

    /**
     * The inout call passes 7 and 6, and product gets 42 from the result row. The second call
     * reads the result set of 6 times 7. With returncode, TWICE(21) gives 42 as the status code.
     */
    @Test
    void storedProcedureWithParametersAndResults() throws Exception {
        // H2 gives out values from the row of the call's result set: the result set is read by a call of its own
        assertEquals("200 42|42|42", run("proc.cfm", "<cfset p = 7><cfstoredproc procedure=\"TIMES\" datasource=\"shop\">"
                + "<cfprocparam type=\"inout\" cfsqltype=\"cf_sql_integer\" value=\"#p#\" variable=\"product\">"
                + "<cfprocparam type=\"in\" cfsqltype=\"cf_sql_integer\" value=\"6\"></cfstoredproc>"
                + "<cfstoredproc procedure=\"TIMES\" datasource=\"shop\"><cfprocparam cfsqltype=\"cf_sql_integer\" value=\"6\">"
                + "<cfprocparam cfsqltype=\"cf_sql_integer\" value=\"7\"><cfprocresult name=\"r\" resultset=\"1\"></cfstoredproc>"
                + "<cfstoredproc procedure=\"TWICE\" datasource=\"shop\" returncode=\"true\" result=\"s\">"
                + "<cfprocparam value=\"21\" cfsqltype=\"cf_sql_integer\"></cfstoredproc><cfoutput>#product#|#r.product#|#s.statuscode#</cfoutput>"));
    }

    @Test
    void errorsAsTheServiceAnswersThem() throws Exception {
        // An unknown datasource ends the page with status 500 and this message.
        assertEquals("500 Datasource nosuch could not be found.", run("nosuch.cfm", "<cfquery datasource=\"nosuch\">SELECT 1</cfquery>"));
        assertTrue(run("bad.cfm", "<cfquery datasource=\"shop\">SELEKT 1</cfquery>")
                .startsWith("500 org.h2.jdbc.JdbcSQLSyntaxErrorException: Syntax error in SQL statement \"[*]SELEKT 1\""));
        // The "down" datasource fails with a refused connection to port 1.
        assertTrue(run("down.cfm", "<cfquery datasource=\"down\">SELECT 1</cfquery>").contains("Connection refused: 127.0.0.1:1"));
        // Scanning 100 million rows with a 1-second timeout is expected to end in H2's timeout
        // exception.
        String late = run("late.cfm", "<cfquery datasource=\"shop\" timeout=\"1\">SELECT MAX(RAND()) FROM SYSTEM_RANGE(1, 100000000)</cfquery>");
        assertTrue(late.startsWith("500 org.h2.jdbc.JdbcSQLTimeoutException"), late);
        assertEquals("500 Invalid CFSQLTYPE cf_sql_nosuch.",
                run("type.cfm", "<cfquery datasource=\"shop\">SELECT <cfqueryparam value=\"1\" cfsqltype=\"cf_sql_nosuch\"></cfquery>"));
        // cfqueryparam outside a cfquery body is rejected.
        assertEquals("500 cfqueryparam is allowed only inside the body of a cfquery.", run("alone.cfm", "<cfqueryparam value=\"1\">"));
        // An out cfprocparam without a variable to receive it raises this error.
        assertEquals("500 A cfprocparam of type out or inout needs the variable attribute.", run("out.cfm",
                "<cfstoredproc procedure=\"TWICE\" datasource=\"shop\"><cfprocparam type=\"out\" cfsqltype=\"cf_sql_integer\"></cfstoredproc>"));
    }
}
