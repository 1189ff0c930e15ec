/*
 * Drives the server's start and stop through WebAppServer and checks what they leave behind: the
 * status in lib/serverstatus.properties, the order of lines in logs/server.log, the state of the
 * OSGi framework in CFService.felix, and the services that ServiceFactory hands out. Each test
 * opens its own WebAppServer in try-with-resources, so closing it stops the server. The stop test
 * reads status and log only after that close. The helpers status, serverLog and assertInOrder read
 * those files for every test. Several tests change a file under lib before start to send the start
 * down one failure path.
 */
package coldfusion.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.test.WebAppServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * The server start and stop, run as the web application runs them (in-process Jetty over a
 * temporary server root).
 */
class CFServiceTest {

    /**
     * A missing properties file makes FileInputStream throw, so the test fails instead of getting
     * a null status.
     */
    private static String status(File root) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(root, "lib/serverstatus.properties"))) {
            p.load(in);
        }
        return p.getProperty("status");
    }

    private static String serverLog(File root) throws Exception {
        File log = new File(root, "logs/server.log");
        // An absent log gives an empty string, so content checks fail with an assertion message
        // rather than an I/O error.
        return log.exists() ? Files.readString(log.toPath()) : "";
    }

    /** Asserts that the lines appear in the log in this order. */
    private static void assertInOrder(String log, String... lines) {
        // at starts at -1 so the first search begins at index 0. Each later search starts just
        // past the previous match. Example: for the log "AB" and the lines "B", "A", B is found at
        // 1, then indexOf("A", 2) is -1, and -1 > 1 fails.
        int at = -1;
        for (String line : lines) {
            // indexOf gives -1 for a missing line, which is never greater than at. For the first
            // line at is -1, so -1 > -1 is false as well.
            int next = log.indexOf(line, at + 1);
            assertTrue(next > at, "missing or out of order: " + line);
            at = next;
        }
    }

    @Test
    void startBringsUpEveryServiceInOrder() throws Exception {
        try (WebAppServer web = new WebAppServer()) {
            File root = web.getServerRoot();
            web.start();
            assertEquals("started", status(root));
            String log = serverLog(root);
            // The sequence includes the two modules reported as not installed, so those notices
            // must appear at fixed places between the services.
            assertInOrder(log, "Starting logging service", "Starting license service", "Starting crypto service",
                    "Starting security service", "Starting scheduler service", "Starting WatchService service",
                    "Starting runtime service", "Starting client service", "Starting archive service",
                    "Starting CloudConfig service", "Starting VendorCredential service", "Starting rest service",
                    "Starting registry service", "Module adminapi is not installed", "Starting sql service",
                    "Module graphqlclient is not installed", "Server started");
            // Any ERROR level line fails the test, and the whole log is the failure message.
            assertFalse(log.contains(" ERROR "), log);
            // After start the framework bundle is active and a security provider named JsafeJCE is
            // registered with the JVM.
            assertEquals(Bundle.ACTIVE, CFService.felix.getState());
            assertNotNull(java.security.Security.getProvider("JsafeJCE"));
            assertNotNull(ServiceFactory.getSecurityService());
            assertNotNull(ServiceFactory.getDataSourceService());
        }
    }

    @Test
    void aModuleThatFailsToDeployIsLoggedAndTheStartGoesOn() throws Exception {
        try (WebAppServer web = new WebAppServer()) {
            File root = web.getServerRoot();
            // The list names one module, zip, after a comment line; its bundle cannot be found,
            // yet the start goes on to the next module notice and ends with status started.
            Files.writeString(new File(root, "lib/installedBundles.txt").toPath(), "# modules\nzip\n");
            web.start();
            String log = serverLog(root);
            assertInOrder(log, "Starting zip failed: java.io.IOException: The bundle of module zip is not in",
                    "Module image is not installed", "Server started");
            assertEquals("started", status(root));
        }
    }

    @Test
    void stopStopsTheServicesAndTheContainerAndARestartStartsThemAgain() throws Exception {
        File root;
        // The first server is closed before any assertion, so the checks that follow see only what
        // stop left behind.
        try (WebAppServer web = new WebAppServer()) {
            root = web.getServerRoot();
            web.start();
        }
        assertEquals("stopped", status(root));
        assertInOrder(serverLog(root), "Server started", "Server stopped");
        // felix may be cleared to null or left in a non-active state; either counts as stopped.
        assertTrue(CFService.felix == null || CFService.felix.getState() != Bundle.ACTIVE);
        // After stop, ServiceFactory returns no security service.
        assertEquals(null, ServiceFactory.getSecurityService());

        // A second server in the same JVM shows that the static state left by stop allows a new
        // start.
        try (WebAppServer again = new WebAppServer()) {
            again.start();
            assertEquals(Bundle.ACTIVE, CFService.felix.getState());
            assertEquals("started", status(again.getServerRoot()));
        }
    }

    @Test
    void theServerScopeHoldsTheSystemAndLicenceFacts() throws Exception {
        try (WebAppServer web = new WebAppServer()) {
            File root = web.getServerRoot();
            web.start();
            // The server scope is reached through getServerScope, so the runtime service must be a
            // RuntimeServiceImpl for the cast to work.
            Map scope = ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getServerScope();
            Map cf = (Map) scope.get("coldfusion");
            assertEquals("Developer", cf.get("productlevel"));
            assertEquals(root.getAbsolutePath(), cf.get("rootdir"));
            // Only the jetty prefix is checked, and the actual value is the failure message.
            assertTrue(((String) cf.get("appserver")).startsWith("jetty"), String.valueOf(cf.get("appserver")));
            assertEquals(System.getProperty("os.version"), ((Map) scope.get("os")).get("version"));
        }
    }

    @Test
    void aSecurityFailureAbortsTheStartAndWhatStartedIsStopped() throws Exception {
        try (WebAppServer web = new WebAppServer()) {
            File root = web.getServerRoot();
            // The security settings are truncated XML, so reading them fails during start.
            Files.writeString(new File(root, "lib/neo-security.xml").toPath(), "<map><entry key=\"x\">");
            assertThrows(Exception.class, web::start);
            // The failure is logged before the stop, and no Server started line is ever written.
            assertInOrder(serverLog(root), "Starting Security failed", "Server stopped");
            assertFalse(serverLog(root).contains("Server started"));
        }
    }

    /** Blocks System.exit and records its status. */
    private static class NoExit extends SecurityManager {
        /**
         * Null until checkExit runs, then the status passed to System.exit.
         */
        Integer status;

        /**
         * The empty override allows every permission, so only exit is blocked while this manager
         * is installed.
         */
        public void checkPermission(Permission perm) {
        }

        public void checkExit(int status) {
            this.status = status;
            // Throwing keeps System.exit from ending the JVM; the exception comes out of
            // web.start, where assertThrows expects it.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    void withoutTheAgreementLineTheStartStopsTheJvm() throws Exception {
        // Three failing cases: no licenseinfo.properties, the value false, and the non-boolean
        // value yes. Each must end the start with exit status 3.
        for (String line : new String[] { null, "EULA_ACCEPTED=false\n", "EULA_ACCEPTED=yes\n" }) {
            try (WebAppServer web = new WebAppServer()) {
                File root = web.getServerRoot();
                File info = new File(root, "lib/licenseinfo.properties");
                if (line == null) {
                    info.delete();
                } else {
                    Files.writeString(info.toPath(), line);
                }
                NoExit noExit = new NoExit();
                // The manager is installed only around start and removed in finally, so the
                // following cases and tests run without it.
                System.setSecurityManager(noExit);
                try {
                    assertThrows(Exception.class, web::start);
                } finally {
                    System.setSecurityManager(null);
                }
                // String.valueOf(line) names the failing case, with null standing for the deleted
                // file.
                assertEquals(Integer.valueOf(3), noExit.status, String.valueOf(line));
                String log = serverLog(root);
                assertTrue(log.contains("FATAL") && log.contains("EULA_ACCEPTED=true"), log);
                // The agreement is checked before the license service starts.
                assertFalse(log.contains("Starting license service"), log);
            }
        }
        try (WebAppServer web = new WebAppServer()) {
            // Upper case TRUE is accepted, so the value is compared without regard to case.
            Files.writeString(new File(web.getServerRoot(), "lib/licenseinfo.properties").toPath(), "EULA_ACCEPTED=TRUE\n");
            web.start();
            assertEquals("started", status(web.getServerRoot()));
        }
    }
}
