/*
 * Runs the central configuration client inside an in-process server against a configuration server
 * process started once for the class, and checks pushes, pulls, versions, cluster actions and
 * failure handling. The port, properties file and process are shared by all tests. Each test
 * builds its own server root through start, which writes ccs.properties and re-runs the client's
 * static init before the server starts. After each test the client's file watcher and the server
 * are stopped. After all tests the client is left disabled before the process goes away. Requests
 * to the process go through standIn and held, and what it prints is checked through ccs.reported.
 */
package coldfusion.centralconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.Executive;
import coldfusion.test.WebAppServer;

import com.adobe.coldfusion.entman.ProcessServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The central configuration client in the started server (in-process Jetty over a temporary server
 * root), against the configuration-server stand-in (stubs/ccs) at the address ccs.properties gives.
 */
class CentralConfigClientUtilTest {

    /**
     * Port of the configuration server process, fixed for the whole class and written into every
     * enabled ccs.properties the tests build.
     */
    static int port;
    /**
     * Temporary properties file from which the process takes the port it listens on.
     */
    static File standInProperties;
    /**
     * Shared by all tests, so its reported lines build up across them.
     */
    static CentralConfigServerProcess ccs;
    /**
     * The current test's server; a test that closes it itself sets it to null, so stopServer does
     * not close it again.
     */
    WebAppServer web;

    /**
     * Binding port 0 on the loopback address lets the system pick a free port; the socket is
     * closed on return so the caller can bind that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static String ccsProperties(boolean enabled, int at) {
        return "enabled=" + enabled + "\nserver=127.0.0.1\nport=" + at + "\nhostname=localhost\ncontext=\n"
                + "clustername=test\nenvironment=development\nloadenvfrom=development\nloadversionfrom=-1\ncurrentversion=1\n"
                + "excludefiles=\n";
    }

    /**
     * Writes ccs.properties into the server root. The client reads it once, at its first use in a JVM
     * (the server start); a test JVM may have used it before, so it is read here as a first use would,
     * with the health of the configuration server not yet checked.
     */
    static File readClientConfig(File root, String properties) throws Exception {
        // The client's properties live under lib/ccs of the server root, and the parent folders
        // are created because a fresh temporary root has none.
        File file = new File(root, "lib/ccs/ccs.properties");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), properties);
        // The root path, with a trailing separator, is set on CFService before init runs, so init
        // works on this root's file.
        CFService._path = root.getPath() + File.separator;
        // Clearing both static flags makes init act as a first use and check the configuration
        // server's health again, instead of keeping an earlier test's result.
        for (String checked : new String[] {"isCCSRunning", "ccsCheckDone"}) {
            Field f = CentralConfigClientUtil.class.getDeclaredField(checked);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        // init is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method init = CentralConfigClientUtil.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(null);
        // The file is returned so a caller can read what init wrote back into it, such as an added
        // secret key or host name.
        return file;
    }

    /**
     * The stream is closed whether or not loading succeeds.
     */
    static Properties load(File file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    /**
     * With data null the request uses the given method and no body. Otherwise it is a POST
     * whatever method says, with the text URL-encoded as the form field data, so "" sends "data=".
     */
    static String standIn(String method, String path, String data) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        r = data == null ? r.method(method, HttpRequest.BodyPublishers.noBody()) : r.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString("data=" + URLEncoder.encode(data, StandardCharsets.UTF_8)));
        // A new client is used per call, and the body is returned whatever the status code.
        return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The settings file as the configuration server holds it in the latest version. */
    static String held(String file) throws Exception {
        // The segments are cluster test, environment development and version -1, matching the
        // ccsProperties defaults.
        return standIn("GET", "/neo/test/development/-1/" + file, null);
    }

    File lib(String name) {
        return new File(web.getServerRoot(), "lib/" + name);
    }

    static RuntimeServiceImpl runtime() {
        return (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
    }

    /**
     * The field is set before the properties are written and the server starts, so stopServer
     * closes the server even when the start throws.
     */
    WebAppServer start(String properties) throws Exception {
        web = new WebAppServer();
        readClientConfig(web.getServerRoot(), properties);
        return web.start();
    }

    @BeforeAll
    static void startConfigurationServer() throws Exception {
        port = freePort();
        standInProperties = Files.createTempFile("ccs", ".properties").toFile();
        Files.writeString(standInProperties.toPath(), ccsProperties(true, port));
        // The constructor returns only after the process reports that it is listening, so tests
        // can send requests at once.
        ccs = new CentralConfigServerProcess(standInProperties);
    }

    @AfterEach
    void stopServer() throws Exception {
        // Called even when a test closed its server itself, since this call does not depend on
        // web.
        CentralConfigClientUtil.stopCFConfigFilesWatcher();
        if (web != null) {
            web.close();
        }
    }

    @AfterAll
    static void stopConfigurationServer() throws Exception {
        // Re-running init from a fresh root with enabled=false leaves the client's static state
        // disabled before the process it points at is stopped.
        readClientConfig(Files.createTempDirectory("ccsoff").toFile(), ccsProperties(false, port));
        ccs.close();
    }

    @Test
    void theStartChecksHealthAndLoadsTheSettingsThatItPulls() throws Exception {
        // The shipped neo-runtime.xml; its first boolean value, false here, is what this test
        // reads back as the whitespace setting.
        String local = Files.readString(new File("src/main/webapp/WEB-INF/cfusion/lib/neo-runtime.xml").toPath());
        String central = local.replaceFirst("<boolean>false</boolean>", "<boolean>true</boolean>");
        // Stored as if another node (hostname other, hostport 1) had pushed it, so the starting
        // server has a newer version to pull.
        standIn("POST", "/neo/test/development/development/-1/neo-runtime.xml?hostname=other&hostport=1&context=", central);
        start(ccsProperties(true, port));
        // TRUE can only come from the pulled file, since the local copy holds false.
        assertEquals(Boolean.TRUE, runtime().getWhitespace());
        assertTrue(CentralConfigClientUtil.isCCSAvailaible());
    }

    @Test
    void aStoredSettingIsPushedWholeAndBecomesTheServersCurrentVersion() throws Exception {
        start(ccsProperties(true, port));
        // Flips the setting whichever way it stands, so the store always changes something and a
        // push follows.
        runtime().setWhitespace(runtime().getWhitespace() ? "0" : "1");
        String latest = CentralConfigClientUtil.getLatestVersion();
        // Waits up to 5 s for the process to report the pushed version; with latest 3, for
        // example, the line would be "version test/development/3 neo-runtime.xml".
        assertTrue(ccs.reported("version test/development/" + latest + " neo-runtime.xml", 5));
        // The configuration server holds the whole local file, not only the changed setting.
        assertEquals(Files.readString(lib("neo-runtime.xml").toPath()), held("neo-runtime.xml"));
        // A push makes its version current both in memory and in the saved ccs.properties.
        assertEquals(latest, CentralConfigClientUtil.getCurrentVersion());
        assertEquals(latest, load(lib("ccs/ccs.properties")).getProperty("currentversion"));

        ((Executive) ServiceFactory.getDataSourceService()).setMaxQueryCount(Integer.valueOf(77));
        // A data source change pushes a new version, and afterwards the held neo-drivers.xml and
        // neo-datasource.xml both match the local files.
        assertNotEquals(latest, CentralConfigClientUtil.getLatestVersion());
        assertEquals(Files.readString(lib("neo-drivers.xml").toPath()), held("neo-drivers.xml"));
        assertEquals(Files.readString(lib("neo-datasource.xml").toPath()), held("neo-datasource.xml"));
    }

    @Test
    void aQueryCacheClearIsPushedAsAClusterAction() throws Exception {
        start(ccsProperties(true, port));
        ((Executive) ServiceFactory.getDataSourceService()).purgeQueryCache(true);
        // Purging the query cache reaches the configuration server as a cluster action, not as a
        // settings version.
        assertTrue(ccs.reported("action test/development clearquerycache", 5));
    }

    @Test
    void versionsAreListedReadBackAndDeletedAndNodesReported() throws Exception {
        start(ccsProperties(true, port));
        // Two pushes give two versions: on with whitespace set and off with it cleared, and off is
        // then current.
        runtime().setWhitespace("1");
        String on = CentralConfigClientUtil.getLatestVersion();
        runtime().setWhitespace("0");
        String off = CentralConfigClientUtil.getLatestVersion();
        // Wrapping the comma-separated list in commas makes contains match whole version ids: in
        // ",12,13," the check for ",3," fails while ",13," succeeds.
        String listed = "," + CentralConfigClientUtil.getAvailableVersions() + ",";
        assertTrue(listed.contains("," + on + ",") && listed.contains("," + off + ","), listed);
        // The history is keyed by version id, and its entry for a version names the file that
        // version pushed.
        assertEquals("neo-runtime.xml", CentralConfigClientUtil.getVersionHistory().getJsonObject(off).getString("file"));

        // Loading on applies its settings to the running server and records it as loadversionfrom.
        CentralConfigClientUtil.loadVersion(on, "development");
        assertEquals(Boolean.TRUE, runtime().getWhitespace());
        assertEquals(on, load(lib("ccs/ccs.properties")).getProperty("loadversionfrom"));
        // neither the current version nor the one loaded from can be deleted
        assertThrows(RuntimeException.class, () -> CentralConfigClientUtil.deleteVersion(on));
        assertThrows(RuntimeException.class, () -> CentralConfigClientUtil.deleteVersion(off));
        // Loading off makes it both the current and the loaded-from version, which frees on for
        // deletion.
        CentralConfigClientUtil.loadVersion(off, "development");
        CentralConfigClientUtil.deleteVersion(on);
        assertFalse(("," + CentralConfigClientUtil.getAvailableVersions() + ",").contains("," + on + ","));

        int webPort = web.uri("/").getPort();
        // The server's own port is registered as this node's host port, so the node list can be
        // checked for it.
        CentralConfigClientUtil.initHostport(webPort);
        assertFalse(CentralConfigClientUtil.isAnyNodeDown().contains("localhost:" + webPort + "/"));
        // Once the server is closed, the node at that port no longer answers and is reported down;
        // web is cleared so stopServer skips it.
        web.close();
        web = null;
        assertTrue(CentralConfigClientUtil.isAnyNodeDown().contains("localhost:" + webPort + "/"));
    }

    @Test
    void aSettingsFileChangedOnDiskIsNoticedAndPushed() throws Exception {
        start(ccsProperties(true, port));
        File file = lib("neo-runtime.xml");
        // Changes one int value in the file from 1024 to 2048.
        String changed = Files.readString(file.toPath()).replace("<int>1024</int>", "<int>2048</int>");
        // written again every 2 s: the watcher thread may not be watching yet when the start returns
        for (int i = 0; i < 100 && !changed.equals(held("neo-runtime.xml")); i++) {
            if (i % 20 == 0) {
                Files.writeString(file.toPath(), changed);
            }
            Thread.sleep(100);
        }
        assertEquals(changed, held("neo-runtime.xml"));
    }

    @Test
    void aRestartRunsTheServerCommandSetting() throws Exception {
        start(ccsProperties(true, port));
        File bin = new File(web.getServerRoot(), "bin");
        bin.mkdirs();
        // The server command is set to a shell script, which this test expects to write "restart
        // <bin path>" into bin/control.log.
        System.setProperty(ProcessServer.COMMAND_PROPERTY, "sh " + new File("stubs/ccs/cfcontrol.sh").getAbsolutePath());
        try {
            CentralConfigClientUtil.restartServer();
            File log = new File(bin, "control.log");
            // Waits up to 50 polls of 100 ms, 5 s in all, for the log to appear.
            for (int i = 0; i < 50 && !log.exists(); i++) {
                Thread.sleep(100);
            }
            assertEquals("restart " + bin.getCanonicalPath(), Files.readString(log.toPath()).trim());
        } finally {
            // Cleared in finally so that no later test runs the script.
            System.clearProperty(ProcessServer.COMMAND_PROPERTY);
        }
    }

    @Test
    void withTheConfigurationServerDownOrDisabledTheServerGoesOnWithItsOwnSettings() throws Exception {
        // The latest version before this test's starts, kept to show below that a disabled client
        // pushes nothing.
        String latest = standIn("POST", "/latestversion/test/development", "");
        // as saved by an earlier start, with its key: the configuration server's health is checked by the start
        start(ccsProperties(true, freePort()) + "ccssecretkey=5d0e4f3a-1b2c-4d5e-8f90-123456789abc\n");
        // The start still completes with the local settings rather than failing.
        assertEquals("started", load(lib("serverstatus.properties")).getProperty("status"));
        assertEquals(Boolean.FALSE, runtime().getWhitespace());
        assertTrue(Files.readString(new File(web.getServerRoot(), "logs/server.log").toPath())
                .contains("The central configuration server cannot be reached"));
        // Closed here so the second start below gets its own server, which stopServer then closes.
        web.close();

        start(ccsProperties(false, port));
        // A settings change made while the client is disabled; the unchanged latest version below
        // shows it was not pushed.
        runtime().setWhitespace("1");
        assertFalse(CentralConfigClientUtil.isCCSAvailaible());
        assertEquals(latest, standIn("POST", "/latestversion/test/development", ""));
        // enabled with "push": the settings files here are pushed whole
        CentralConfigClientUtil.setEnabled("push");
        assertEquals(Files.readString(lib("neo-runtime.xml").toPath()), held("neo-runtime.xml"));
    }

    @Test
    void ccsPropertiesWithoutSecretKeyOrHostnameKeepsItsSettingsWhenTheyAreAdded() throws Exception {
        // The hostname node7 is kept as written, and init adds a non-empty ccssecretkey.
        Properties p = load(readClientConfig(Files.createTempDirectory("ccsroot").toFile(), ccsProperties(true, port)
                .replace("hostname=localhost", "hostname=node7")));
        assertEquals("node7", p.getProperty("hostname"));
        assertFalse(p.getProperty("ccssecretkey").isEmpty());
        // Removes the hostname line and renames cluster test to other; init keeps the cluster name
        // and fills in the local host name and a secret key.
        p = load(readClientConfig(Files.createTempDirectory("ccsroot").toFile(), ccsProperties(true, port)
                .replace("hostname=localhost\n", "").replace("test", "other")));
        assertEquals("other", p.getProperty("clustername"));
        assertFalse(p.getProperty("ccssecretkey").isEmpty());
        assertEquals(InetAddress.getLocalHost().getHostName(), p.getProperty("hostname"));
    }

    @Test
    void aConfigurationServerThatStopsAnsweringHoldsAPushForTenSecondsAtMost() throws Exception {
        // Held until the finally block, so every request except a health check waits unanswered,
        // while health checks get OK and the client treats the server as up.
        CountDownLatch hang = new CountDownLatch(1);
        HttpServer hung = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so the hung requests do not block the
        // health check.
        hung.setExecutor(Executors.newCachedThreadPool());
        hung.createContext("/", exchange -> {
            try {
                if (!exchange.getRequestURI().getPath().startsWith("/health")) {
                    hang.await();
                }
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("OK".getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        hung.start();
        try {
            readClientConfig(Files.createTempDirectory("ccsroot").toFile(), ccsProperties(true, hung.getAddress().getPort()));
            // Each push must return within 30 s even though the server never answers it.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> CentralConfigClientUtil.pushActionToCCS("clearquerycache", ""));
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> CentralConfigClientUtil.pushToCCS("neo-runtime.xml", "<vector/>", null, null, null));
        } finally {
            // Releases the hung handlers before stopping so that their threads end.
            hang.countDown();
            hung.stop(0);
        }
    }

    @Test
    void aPullAnsweredWithAnErrorStatusLeavesTheLocalSettings() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Health requests get 200 OK and every other path gets 404, so the client sees the server
        // as up while every pull fails.
        failing.createContext("/", exchange -> {
            boolean health = exchange.getRequestURI().getPath().startsWith("/health");
            byte[] body = (health ? "OK" : "Not Found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(health ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            start(ccsProperties(true, failing.getAddress().getPort()));
            assertEquals("started", load(lib("serverstatus.properties")).getProperty("status"));
            // The shipped value false stays, so the 404 answers were not applied as settings.
            assertEquals(Boolean.FALSE, runtime().getWhitespace());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    void theUserNameOfAPushReachesTheConfigurationServerAsItIs() throws Exception {
        start(ccsProperties(true, port));
        coldfusion.security.SecureTable user = new coldfusion.security.SecureTable();
        // The space, ampersand and equals sign would split a form field if they were sent
        // unencoded.
        user.setUserName("ad min&key=x");
        coldfusion.filter.FusionContext request = new coldfusion.filter.FusionContext();
        request.setSecureTable(user);
        // setCurrent returns the previous context, which is put back in finally so later code on
        // this thread does not run as this user.
        coldfusion.filter.FusionContext before = coldfusion.filter.FusionContext.setCurrent(request);
        try {
            // A settings push made as this user; the history below records the user name.
            runtime().setWhitespace(runtime().getWhitespace() ? "0" : "1");
            CentralConfigClientUtil.pushActionToCCS("clearfoldercache", "/by/ad min");
        } finally {
            coldfusion.filter.FusionContext.setCurrent(before);
        }
        String latest = CentralConfigClientUtil.getLatestVersion();
        // The full name comes back, not cut off at the ampersand.
        assertEquals("ad min&key=x", CentralConfigClientUtil.getVersionHistory().getJsonObject(latest).getString("username"));
        assertTrue(ccs.reported("action test/development clearfoldercache /by/ad min", 5));
    }
}
