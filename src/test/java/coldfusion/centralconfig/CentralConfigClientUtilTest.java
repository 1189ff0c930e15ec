package coldfusion.centralconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.server.CFService;
import coldfusion.server.ServiceBase;
import coldfusion.sql.Executive;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The central configuration client against the configuration-server stand-in (stubs/ccs), driven
 * through the settings files of a service (ServiceBase) over a temporary server root.
 */
class CentralConfigClientUtilTest {

    static File root;
    static File ccsFile;
    static int port;
    static CentralConfigServerProcess ccs;
    static final ServiceBase service = new ServiceBase() {
    };

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static String ccsProperties(boolean enabled) {
        return "enabled=" + enabled + "\nserver=127.0.0.1\nport=" + port + "\nhostname=localhost\nhostport=1\ncontext=\n"
                + "clustername=test\nenvironment=development\nloadenvfrom=development\nloadversionfrom=-1\ncurrentversion=1\n"
                + "excludefiles=\nccssecretkey=5d0e4f3a-1b2c-4d5e-8f90-123456789abc\n";
    }

    static Properties stored() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(ccsFile)) {
            p.load(in);
        }
        return p;
    }

    /** The client reads ccs.properties once, at its first use in a JVM (the server start); a test JVM may have used it before. */
    static void readClientConfig(String properties) throws Exception {
        Files.writeString(ccsFile.toPath(), properties);
        Method init = CentralConfigClientUtil.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(null);
    }

    static String held(String version, String file) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:" + port + "/neo/test/development/" + version + "/" + file)).build(),
                HttpResponse.BodyHandlers.ofString());
        return r.body();
    }

    static File settings(String name, String value) {
        Vector v = new Vector();
        v.add(value);
        File file = new File(root, "lib/" + name);
        service.serialize(v, file, true, "key", value, null);
        return file;
    }

    @BeforeAll
    static void startConfigurationServer() throws Exception {
        root = Files.createTempDirectory("ccsroot").toFile();
        new File(root, "lib/ccs").mkdirs();
        port = freePort();
        ccsFile = new File(root, "lib/ccs/ccs.properties");
        Files.writeString(ccsFile.toPath(), ccsProperties(true));
        ccs = new CentralConfigServerProcess(ccsFile);
        CFService._path = root.getPath() + File.separator;
    }

    @BeforeEach
    void enabled() throws Exception {
        readClientConfig(ccsProperties(true));
    }

    @AfterAll
    static void stopConfigurationServer() throws Exception {
        readClientConfig(ccsProperties(false));
        ccs.close();
    }

    @Test
    void aStoredSettingsFileIsPushedWholeAndBecomesTheCurrentVersion() throws Exception {
        File file = settings("neo-runtime.xml", "pushed");
        String latest = CentralConfigClientUtil.getLatestVersion();
        assertTrue(ccs.reported("version test/development/" + latest + " neo-runtime.xml", 5));
        assertEquals(Files.readString(file.toPath()), held(latest, "neo-runtime.xml"));
        assertEquals(latest, CentralConfigClientUtil.getCurrentVersion());
        assertEquals(latest, stored().getProperty("currentversion"));
    }

    @Test
    void aSettingsFileIsReadAsTheConfigurationServerHoldsIt() throws Exception {
        File file = settings("neo-mail.xml", "central");
        Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><vector><string>local</string></vector>");
        assertEquals("central", ((Vector) service.deserialize(file)).get(0));
        assertEquals("local", ((Vector) service.deserialize(file, true)).get(0));
        // a file the configuration server does not hold is read here
        File other = new File(root, "lib/neo-watch.xml");
        Files.writeString(other.toPath(), "<?xml version=\"1.0\"?><vector><string>here</string></vector>");
        assertEquals("here", ((Vector) service.deserialize(other)).get(0));
    }

    @Test
    void aQueryCacheClearIsPushedAsAClusterAction() throws Exception {
        new Executive(new File(root, "lib/neo-drivers.xml"), new File(root, "lib/neo-datasource.xml"), root.getPath()).purgeQueryCache(true);
        assertTrue(ccs.reported("action test/development clearquerycache", 5));
    }

    @Test
    void versionsAreListedReadBackAndDeleted() throws Exception {
        settings("neo-debug.xml", "first");
        String first = CentralConfigClientUtil.getLatestVersion();
        settings("neo-debug.xml", "second");
        String second = CentralConfigClientUtil.getLatestVersion();
        assertNotEquals(first, second);
        String listed = "," + CentralConfigClientUtil.getAvailableVersions() + ",";
        assertTrue(listed.contains("," + first + ",") && listed.contains("," + second + ","), listed);
        assertEquals("neo-debug.xml", CentralConfigClientUtil.getVersionHistory().getJsonObject(second).getString("file"));

        CentralConfigClientUtil.loadVersion(first, "development");
        assertEquals(first, stored().getProperty("loadversionfrom"));
        assertEquals("first", ((Vector) service.deserialize(new File(root, "lib/neo-debug.xml"))).get(0));

        assertThrows(RuntimeException.class, () -> CentralConfigClientUtil.deleteVersion(first));
        assertThrows(RuntimeException.class, () -> CentralConfigClientUtil.deleteVersion(second));
        CentralConfigClientUtil.loadVersion(second, "development");
        CentralConfigClientUtil.deleteVersion(first);
        assertFalse(("," + CentralConfigClientUtil.getAvailableVersions() + ",").contains("," + first + ","));
    }

    @Test
    void aNodeThatDoesNotAnswerIsReportedDown() throws Exception {
        // this node's hostport (1) has no server behind it
        assertTrue(CentralConfigClientUtil.isAnyNodeDown().contains("localhost:1/"));
    }

    @Test
    void withTheConfigurationServerDownOrDisabledTheLocalSettingsAreUsed() throws Exception {
        String latest = CentralConfigClientUtil.getLatestVersion();
        CentralConfigClientUtil.setPort(String.valueOf(freePort()));
        File file = settings("neo-document.xml", "while down");
        assertFalse(CentralConfigClientUtil.isCCSAvailaible());
        assertEquals("while down", ((Vector) service.deserialize(file)).get(0));
        CentralConfigClientUtil.setPort(String.valueOf(port));
        assertEquals(latest, CentralConfigClientUtil.getLatestVersion());

        readClientConfig(ccsProperties(false));
        settings("neo-document.xml", "while disabled");
        assertFalse(CentralConfigClientUtil.isCCSAvailaible());
        readClientConfig(ccsProperties(true));
        assertEquals(latest, CentralConfigClientUtil.getLatestVersion());
    }

    @Test
    void ccsPropertiesWithoutHostnameKeepsItsOtherSettings() throws Exception {
        readClientConfig(ccsProperties(true).replace("hostname=localhost\n", "").replace("test", "other").replace("5d0e", "6e1f"));
        Properties p = stored();
        assertEquals("other", p.getProperty("clustername"));
        assertEquals("6e1f4f3a-1b2c-4d5e-8f90-123456789abc", p.getProperty("ccssecretkey"));
        assertEquals(InetAddress.getLocalHost().getHostName(), p.getProperty("hostname"));
    }
}
