package coldfusion.tagext.sql;

import coldfusion.compiler.NeoTranslator;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.VariableScope;
import coldfusion.server.DataSourceService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.Executive;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.net.TagPage;
import coldfusion.tagext.net.TagPage.Attributes;
import coldfusion.util.PasswordUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * cfquery with cfqueryparam and cfstoredproc with cfprocparam and cfprocresult, run from a page as compiled
 * pages run tags, against the datasource service holding an H2 database the test makes ("shop") and a
 * datasource whose server refuses connections ("down").
 */
public class QueryTagTest {

    static final String URL = "jdbc:h2:mem:cfshop;DB_CLOSE_DELAY=-1";
    static Connection db;
    static DataSourceService before;
    static Executive exec;

    /** H2 procedure TIMES(product inout, factor in): one row, the product. */
    public static ResultSet times(Integer product, int factor) {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("PRODUCT", Types.INTEGER, 10, 0);
        if (product != null) {   // null when H2 asks for the columns only
            rs.addRow(product * factor);
        }
        return rs;
    }

    public static int twice(int x) {
        return 2 * x;
    }

    /** Starts the datasource service on lib/neo-datasource.xml of a new server root, as the server start does. */
    static Executive start(String datasources) throws Exception {
        Path lib = Files.createDirectories(Files.createTempDirectory("cfsql").resolve("lib"));
        Files.copy(Paths.get("src/main/webapp/WEB-INF/cfusion/lib/neo-drivers.xml"), lib.resolve("neo-drivers.xml"));
        Files.writeString(lib.resolve("seed.properties"), "seed=seed-of-the-test\n");
        Files.writeString(lib.resolve("neo-datasource.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><vector><map>" + datasources
                + "</map><map><entry key=\"maxcachecount\"><int>100</int></entry></map></vector>");
        PasswordUtils.getInstance(lib.getParent().toString());
        Executive e = new Executive(lib.resolve("neo-drivers.xml").toFile(), lib.resolve("neo-datasource.xml").toFile(), lib.getParent().toString());
        e.start();
        ServiceFactory.setDataSourceService(e);
        return e;
    }

    /** A datasource entry with its password encrypted and its clientinfo flags off (Executive reads each flag with Cast._boolean). */
    static String datasource(String name, String driverClass, String url, String user, String password) {
        return "<entry key=\"" + name + "\"><map><entry key=\"name\"><string>" + name + "</string></entry>"
                + "<entry key=\"class\"><string>" + driverClass + "</string></entry><entry key=\"url\"><string>" + url + "</string></entry>"
                + "<entry key=\"username\"><string>" + user + "</string></entry><entry key=\"password\"><string>"
                + PasswordUtils.encryptPassword(password, "seed-of-the-test") + "</string></entry><entry key=\"clientinfo\"><map>"
                + "<entry key=\"ClientHostName\"><boolean>false</boolean></entry><entry key=\"ClientUser\"><boolean>false</boolean></entry>"
                + "<entry key=\"ApplicationName\"><boolean>false</boolean></entry></map></entry></map></entry>";
    }

    @BeforeAll
    static void database() throws Exception {
        before = ServiceFactory.getDataSourceService();
        db = DriverManager.getConnection(URL, "sa", "pw");
        db.createStatement().execute("CREATE TABLE item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), price DECIMAL(6,2),"
                + " added TIMESTAMP, note CLOB)");
        db.createStatement().execute("CREATE ALIAS TIMES FOR \"" + QueryTagTest.class.getName() + ".times\"");
        db.createStatement().execute("CREATE ALIAS TWICE FOR \"" + QueryTagTest.class.getName() + ".twice\"");
        exec = start(datasource("shop", "org.h2.Driver", URL, "sa", "pw")
                + datasource("down", "org.h2.Driver", "jdbc:h2:tcp://127.0.0.1:1/none", "sa", "pw"));
    }

    @AfterAll
    static void close() throws SQLException {
        ServiceFactory.setDataSourceService(before);
        db.close();
    }

    /** Runs a cfquery whose body is SQL text (Strings) and cfqueryparam tags (Attributes). */
    @SuppressWarnings("unchecked")
    static void query(TagPage p, Attributes<QueryTag> attributes, Object... body) throws Throwable {
        QueryTag tag = (QueryTag) p._initTag(QueryTag.class, -1, null);
        attributes.set(tag);
        int mode = tag.doStartTag();
        JspWriter out = p._pushBody(tag, mode, null);
        try {
            for (Object part : body) {
                if (part instanceof String) {
                    out.write((String) part);
                } else {
                    QueryparamTag param = (QueryparamTag) p._initTag(QueryparamTag.class, -1, tag);
                    ((Attributes<QueryparamTag>) part).set(param);
                    CfJspPage._emptyTag(param);
                }
            }
            tag.doAfterBody();
        } finally {
            p._popBody(mode, null);
        }
        tag.doEndTag();
    }

    static Attributes<QueryparamTag> param(Object value, String cfsqltype) {
        return t -> {
            t.setValue(value);
            t.setCfsqltype(cfsqltype);
        };
    }

    /** Runs a cfstoredproc whose children are cfprocparam and cfprocresult tags ({handler class, attributes}). */
    @SuppressWarnings("unchecked")
    static void storedproc(TagPage p, Attributes<StoredprocTag> attributes, Object[]... children) throws Throwable {
        StoredprocTag tag = (StoredprocTag) p._initTag(StoredprocTag.class, -1, null);
        attributes.set(tag);
        int mode = tag.doStartTag();
        p._pushBody(tag, mode, null);
        try {
            for (Object[] child : children) {
                javax.servlet.jsp.tagext.Tag c = p._initTag((Class) child[0], -1, tag);
                ((Attributes<javax.servlet.jsp.tagext.Tag>) child[1]).set(c);
                CfJspPage._emptyTag(c);
            }
            tag.doAfterBody();
        } finally {
            p._popBody(mode, null);
        }
        tag.doEndTag();
    }

    static Object[] procparam(String type, String cfsqltype, Object value, String variable) {
        return new Object[] {ProcparamTag.class, (Attributes<ProcparamTag>) t -> {
            t.setType(type);
            t.setCfsqltype(cfsqltype);
            t.setValue(value);
            t.setVariable(variable);
        }};
    }

    static Object[] procresult(String name, int resultset, int maxrows) {
        return new Object[] {ProcresultTag.class, (Attributes<ProcresultTag>) t -> {
            t.setName(name);
            t.setResultset(resultset);
            t.setMaxrows(maxrows);
        }};
    }

    static Object get(TagPage p, String var, String key) {
        return ((Map) p._get(var)).get(key);
    }

    @Test
    void insertUpdateAndSelectWithParameters() throws Throwable {
        Timestamp added = Timestamp.valueOf("2024-03-01 10:15:00");
        String note = "x".repeat(5000);
        TagPage p = TagPage.run(null, page -> {
            for (String name : new String[] {"pen", "ink", "pad"}) {
                query(page, t -> {
                    t.setDatasource("shop");
                    t.setResult("ins");
                }, "INSERT INTO item (name, price, added, note) VALUES (", param(name, "cf_sql_varchar"), ", ", param("2.50", "cf_sql_decimal"),
                        ", ", param(added, "CF_SQL_TIMESTAMP"), ", ", param(note, "cf_sql_clob"), ")");
            }
            query(page, t -> {
                t.setDatasource("SHOP");
                t.setResult("upd");
            }, "UPDATE item SET price = ", param(4, "cf_sql_numeric"), " WHERE name IN (", (Attributes<QueryparamTag>) t -> {
                t.setValue("ink; pad");
                t.setList(true);
                t.setSeparator(";");
            }, ")");
            query(page, t -> {
                t.setDatasource("shop");
                t.setName("q");
                t.setResult("r");
            }, "SELECT id, name, price, added, note FROM item WHERE price > ", param(3.0, "cf_sql_double"), " ORDER BY id");
            query(page, t -> {
                t.setDatasource("shop");
                t.setName("first");
                t.setMaxrows(1);
                t.setTimeout(5);
            }, "SELECT name FROM item ORDER BY id");
            query(page, t -> {
                t.setDbtype("query");
                t.setName("qoq");
            }, "SELECT name FROM q WHERE id = 3");
        });
        assertEquals(1, get(p, "ins", "RECORDCOUNT"));
        assertEquals(3, get(p, "ins", "GENERATEDKEY"));
        assertEquals(2, get(p, "upd", "RECORDCOUNT"));
        QueryTable q = (QueryTable) p._get("q");
        assertEquals(2, q.getRecordCount());
        assertArrayEquals(new String[] {"ID", "NAME", "PRICE", "ADDED", "NOTE"}, q.getColumnList());
        assertEquals("ID,NAME,PRICE,ADDED,NOTE", get(p, "r", "COLUMNLIST"));
        assertEquals("SELECT id, name, price, added, note FROM item WHERE price > ? ORDER BY id", get(p, "r", "SQL"));
        StringBuilder rows = new StringBuilder();
        while (q.next()) {
            rows.append(q.getInt("ID")).append(q.getString("NAME")).append(q.getBigDecimal("PRICE")).append(';');
            assertEquals(added, q.getTimestamp("ADDED"));
            assertEquals(note, coldfusion.runtime.Cast._String(q.getObject("NOTE")));
        }
        assertEquals("2ink4.00;3pad4.00;", rows.toString());
        assertEquals(1, ((QueryTable) p._get("first")).getRecordCount());
        assertEquals("pad", ((QueryTable) p._get("qoq")).getColumn(1).get(0));
        assertThrows(coldfusion.runtime.UndefinedVariableException.class, () -> p._get("nothing"));
    }

    @Test
    void cachedQueriesAreAnsweredFromTheCacheUntilRemoved() throws Throwable {
        db.createStatement().execute("INSERT INTO item (id, name) VALUES (100, 'old')");
        TagPage.Body select = page -> query(page, t -> {
            t.setDatasource("shop");
            t.setName("c");
            t.setResult("r");
            t.setCachedwithin(1.0 / 24);
        }, "SELECT name FROM item WHERE id = ", param("100", "cf_sql_integer"));
        assertEquals(Boolean.FALSE, get(TagPage.run(null, select), "r", "CACHED"));
        db.createStatement().execute("UPDATE item SET name = 'new' WHERE id = 100");
        TagPage p = TagPage.run(null, select);
        assertEquals(Boolean.TRUE, get(p, "r", "CACHED"));
        assertEquals("old", ((QueryTable) p._get("c")).getColumn(1).get(0));
        assertEquals(1, exec.getCachedQueries().size());

        TagPage.run(null, page -> {
            Array values = new Array(1);
            values.add(100);
            exec.removeCachedQuery("select name from item where id = ?", "Shop", values, null);
        });
        p = TagPage.run(null, select);
        assertEquals(Boolean.FALSE, get(p, "r", "CACHED"));
        assertEquals("new", ((QueryTable) p._get("c")).getColumn(1).get(0));
        exec.purgeQueryCache(false);
        assertTrue(exec.getCachedQueries().isEmpty());

        TagPage.Body after = page -> query(page, t -> {
            t.setDatasource("shop");
            t.setName("c");
            t.setResult("r");
            t.setCachedafter(new java.util.Date(0));
        }, "SELECT name FROM item WHERE id = 100");
        TagPage.run(null, after);
        assertEquals(Boolean.TRUE, get(TagPage.run(null, after), "r", "CACHED"));
        exec.purgeQueryCache(false);
    }

    @Test
    void storedProceduresWithInOutParametersAndResultSets() throws Throwable {
        TagPage p = TagPage.run(null, page -> {
            storedproc(page, t -> {
                t.setDatasource("shop");
                t.setProcedure("TIMES");
            }, procparam("inout", "cf_sql_integer", 7, "product"), procparam("in", "cf_sql_integer", 6, null));
            // H2 gives out values from the row of the call's result set: the result set is read by a call of its own
            storedproc(page, t -> {
                t.setDatasource("shop");
                t.setProcedure("TIMES");
            }, procparam("in", "cf_sql_integer", 6, null), procparam("in", "cf_sql_integer", 7, null), procresult("r", 1, -1));
            storedproc(page, t -> {
                t.setDatasource("shop");
                t.setProcedure("TWICE");
                t.setReturncode(true);
                t.setResult("status");
            }, procparam("in", "cf_sql_integer", "21", null));
        });
        assertEquals(42, p._get("product"));
        assertEquals(42, ((QueryTable) p._get("r")).getColumn(1).get(0));
        assertEquals(42, get(p, "status", "STATUSCODE"));
    }

    @Test
    void aQueryIsSerializedAndReadBack() throws Throwable {
        TagPage p = TagPage.run(null, page -> query(page, t -> {
            t.setDatasource("shop");
            t.setName("q");
        }, "SELECT 1 AS one, 'a' AS two"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(p._get("q"));
        }
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        QueryTable q = assertInstanceOf(QueryTable.class, back);
        assertArrayEquals(new String[] {"ONE", "TWO"}, q.getColumnList());
        assertTrue(q.next());
        assertEquals("a", q.getString("TWO"));
        assertFalse(q.next());
    }

    /** Translates a page of CFML text and runs it as a request does; the page's output. */
    static String cfml(String text) throws Throwable {
        Path file = Files.createTempDirectory("cfml").resolve("page.cfm");
        Files.writeString(file, text);
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        ServiceFactory.setRuntimeService((RuntimeService) Proxy.newProxyInstance(QueryTagTest.class.getClassLoader(),
                new Class[] {RuntimeService.class}, (p, m, a) -> m.getName().equals("getWhitespace") ? Boolean.TRUE : null));
        TemplateClassLoader.setTranslator(NeoTranslator::translate);
        FusionContext.setCurrent(new FusionContext());
        StringWriter output = new StringWriter();
        PrintWriter writer = new PrintWriter(output);
        try {
            VariableScope variables = new VariableScope();
            CfJspPage page = TemplateClassLoader.newInstance(null, file.toString(), variables);
            NeoPageContext pc = new NeoPageContext(null, page, variables, null);
            pc.initialize(null, null, (ServletResponse) Proxy.newProxyInstance(QueryTagTest.class.getClassLoader(),
                    new Class[] {ServletResponse.class}, (p, m, a) -> m.getName().equals("getWriter") ? writer : null), null, false, 0, false);
            page.pageContext = pc;
            Method runPage = CfJspPage.class.getDeclaredMethod("runPage");
            runPage.setAccessible(true);
            runPage.invoke(page);
            pc.getOut().flush();
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            FusionContext.setCurrent(null);
            TemplateClassLoader.setTranslator(null);
            ServiceFactory.setRuntimeService(runtime);
        }
        return output.toString();
    }

    @Test
    void pagesOfCfmlFindTheTagsAndTheirAttributes() throws Throwable {
        assertEquals("1,V", cfml("<cfset n = \"zed\"><cfquery name=\"q\" datasource=\"shop\" result=\"r\" timeout=\"5\">SELECT"
                + " <cfqueryparam value=\"#n#\" cfsqltype=\"cf_sql_varchar\"> AS v</cfquery><cfoutput>#r.recordcount#,#r.columnlist#</cfoutput>"));
        assertEquals("42", cfml("<cfstoredproc procedure=\"TWICE\" datasource=\"shop\" returncode=\"true\" result=\"s\">"
                + "<cfprocparam value=\"21\" cfsqltype=\"cf_sql_integer\"></cfstoredproc><cfoutput>#s.statuscode#</cfoutput>"));
    }

    @Test
    void errorsAsTheServiceAnswersThem() {
        QueryTag.DataSourceNotFoundException notFound = assertThrows(QueryTag.DataSourceNotFoundException.class,
                () -> TagPage.run(null, page -> query(page, t -> t.setDatasource("nosuch"), "SELECT 1")));
        assertEquals("Datasource nosuch could not be found.", notFound.getMessage());
        DatabaseException bad = assertThrows(DatabaseException.class,
                () -> TagPage.run(null, page -> query(page, t -> t.setDatasource("shop"), "SELEKT 1")));
        assertInstanceOf(SQLException.class, bad.getCause());
        DatabaseException refused = assertThrows(DatabaseException.class,
                () -> TagPage.run(null, page -> query(page, t -> t.setDatasource("down"), "SELECT 1")));
        assertTrue(refused.getMessage().contains("127.0.0.1:1"), refused.getMessage());
        DatabaseException late = assertThrows(DatabaseException.class, () -> TagPage.run(null, page -> query(page, t -> {
            t.setDatasource("shop");
            t.setTimeout(1);
        }, "SELECT MAX(RAND()) FROM SYSTEM_RANGE(1, 100000000)")));
        assertInstanceOf(java.sql.SQLTimeoutException.class, late.getCause());
        assertThrows(QueryparamTag.InvalidSqlTypeException.class,
                () -> TagPage.run(null, page -> query(page, t -> t.setDatasource("shop"), "SELECT ", param(1, "cf_sql_nosuch"))));
        assertThrows(QueryparamTag.QueryParamOutsideQueryException.class, () -> TagPage.run(null, page -> {
            QueryparamTag alone = (QueryparamTag) page._initTag(QueryparamTag.class, -1, null);
            CfJspPage._emptyTag(alone);
        }));
        assertThrows(ProcparamTag.ProcParamVariableRequiredException.class, () -> TagPage.run(null, page -> storedproc(page, t -> {
            t.setDatasource("shop");
            t.setProcedure("TWICE");
        }, procparam("out", "cf_sql_integer", null, null))));
    }
}
