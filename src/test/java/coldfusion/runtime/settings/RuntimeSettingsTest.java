/*
 * Starts a WebAppServer on a neo-runtime.xml written by the test and checks the runtime settings
 * as its RuntimeServiceImpl reports them. The settings are read from the file, fall back to
 * defaults where the file is silent, and survive a store and a reload. Stored passwords are
 * re-encrypted under a new seed. Virtual paths under a mapping are resolved to files. Each test
 * starts its own server through `start` and closes it with try-with-resources.
 */
package coldfusion.runtime.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.test.WebAppServer;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runtime settings as the started server holds them: read from lib/neo-runtime.xml, changed and
 * stored, re-encrypted with a new seed, and used to map virtual paths to files.
 */
class RuntimeSettingsTest {

    /** A neo-runtime.xml with a mapping of /lib to MAPPED and values unlike the defaults. */
    private static final String SETTINGS = """
            <?xml version="1.0" encoding="UTF-8"?>
            <vector>
              <boolean>true</boolean>
              <map/>
              <map/>
              <map/>
              <map/>
              <map/>
              <map>
                <entry key="application"><map>
                  <entry key="maximum_timeout"><string>2,0,0,0</string></entry>
                  <entry key="enable"><boolean>true</boolean></entry>
                  <entry key="timeout"><string>1,2,30,0</string></entry>
                </map></entry>
                <entry key="session"><map>
                  <entry key="maximum_timeout"><string>2,0,0,0</string></entry>
                  <entry key="enable"><boolean>true</boolean></entry>
                  <entry key="usej2eesession"><boolean>false</boolean></entry>
                  <entry key="timeout"><string>0,0,30,0</string></entry>
                </map></entry>
              </map>
              <map>
                <entry key="site_wide"><string>/errors/site.cfm</string></entry>
              </map>
              <map>
                <entry key="/lib"><string>MAPPED</string></entry>
              </map>
              <map>
                <entry key="postSizeLimit"><double>250.0</double></entry>
                <entry key="logSlowRequests"><boolean>false</boolean></entry>
                <entry key="slowRequestTimeLimit"><int>15</int></entry>
                <entry key="postParametersLimit"><int>50</int></entry>
                <entry key="timeoutRequestTimeLimit"><int>45</int></entry>
                <entry key="timeoutRequests"><boolean>true</boolean></entry>
              </map>
              <map>
                <entry key="enableInternalQueryCache"><boolean>true</boolean></entry>
                <entry key="templateCacheSize"><int>500</int></entry>
                <entry key="trustedCacheEnabled"><boolean>true</boolean></entry>
              </map>
              <map>
                <entry key="defaultCharset"><string>ISO-8859-1</string></entry>
              </map>
              <map/>
              <map/>
              <string></string>
              <map/>
            </vector>
            """;

    /**
     * A fresh directory per test; its absolute path replaces MAPPED, so /lib maps to it.
     */
    @TempDir
    File mapped;

    /**
     * The settings and EJB names files go into the server's lib directory before start, so the
     * started server reads them.
     */
    private WebAppServer start() throws Exception {
        WebAppServer web = new WebAppServer();
        Files.writeString(new File(web.getServerRoot(), "lib/neo-runtime.xml").toPath(),
                SETTINGS.replace("MAPPED", mapped.getAbsolutePath()));
        // One name per line; the server reports it as a one-element list.
        Files.writeString(new File(web.getServerRoot(), "lib/flash-gateway-ejbnames.txt").toPath(), "ejb/Orders\n");
        return web.start();
    }

    private static RuntimeServiceImpl runtime() {
        // The runtime service that the started server put into ServiceFactory.
        return (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
    }

    @Test
    void theStartedServerAnswersFromNeoRuntimeXml() throws Exception {
        try (WebAppServer web = start()) {
            RuntimeServiceImpl rs = runtime();
            // Each value comes from the file and differs from the defaults listed further down.
            assertEquals(45, rs.getRequestTimeoutLimit());
            assertTrue(rs.timeoutRequests());
            assertEquals(250f, rs.getMaxPostSize());
            assertEquals(50, rs.getMaxPostParametersCount());
            // Application timeout "1,2,30,0" reads as days, hours, minutes and seconds: 86400 +
            // 7200 + 1800 = 95400 seconds.
            assertEquals(95400, rs.getApplicationTimeout());
            // "0,0,30,0" is 30 minutes, 1800 seconds.
            assertEquals(1800, rs.getSessionTimeout());
            assertTrue(rs.isTrustedCache());
            assertEquals(500, rs.getTemplateCacheSize());
            assertEquals(Boolean.TRUE, rs.getWhitespace());
            assertEquals("/errors/site.cfm", rs.getSiteWideErrorHandler());
            assertEquals("ISO-8859-1", RuntimeServiceImpl.getDefaultCharset());
            // The mapping holds the path the placeholder was replaced with.
            assertEquals(mapped.getAbsolutePath(), rs.getMappings().get("/lib"));
            // settings the file does not hold take the defaults
            assertEquals(8, rs.getNumberSimultaneousRequests());
            assertEquals("", rs.getMissingTemplateErrorHandler());
            assertFalse(rs.isAllowRestDiscovery());
            // Read from flash-gateway-ejbnames.txt and not from neo-runtime.xml.
            assertEquals(java.util.List.of("ejb/Orders"), rs.getAllowedEJBLookupNames());
        }
    }

    @Test
    void aChangedSettingIsStoredAndReadBackAfterARestart() throws Exception {
        // Declared outside the try so the reload below can use the file after the server closes.
        File file;
        try (WebAppServer web = start()) {
            file = new File(web.getServerRoot(), "lib/neo-runtime.xml");
            RuntimeServiceImpl rs = runtime();
            // Changes of several kinds, including a mapping added straight into the map that
            // getMappings returns, and an empty script source, all written out by store.
            rs.setPostSizeLimit(300f);
            rs.setSiteWideErrorHandler("/errors/other.cfm");
            rs.getMappings().put("/shared", "/srv/shared");
            rs.setGraphQLClientThreadPoolConfiguration(3, 6, 9000L);
            rs.setCFFormScriptSrc("");
            rs.store();
        }
        // A new service read straight from the stored file. The second argument is the file's
        // grandparent, the directory above lib. It is started and stopped here without any server.
        RuntimeServiceImpl again = new RuntimeServiceImpl(file, file.getParentFile().getParent(), "jetty", "");
        again.start();
        try {
            assertEquals(300f, again.getMaxPostSize());
            assertEquals("/errors/other.cfm", again.getSiteWideErrorHandler());
            assertEquals("/srv/shared", again.getMappings().get("/shared"));
            // A setting that was not changed is still read back from the file.
            assertEquals(45, again.getRequestTimeoutLimit());
            assertEquals(3, again.getGraphQLClientThreadPoolCorePoolSize());
            assertEquals(6, again.getGraphQLClientThreadPoolMaxPoolSize());
            assertEquals(9000L, again.getGraphQLClientThreadPoolKeepAliveTime());
            assertEquals("", again.getCFFormScriptSrc());
        } finally {
            again.stop();
        }
    }

    @Test
    void storedPasswordsAreReEncryptedWhenTheSeedChanges() throws Exception {
        try (WebAppServer web = start()) {
            RuntimeServiceImpl rs = runtime();
            // Holds the seed for this server root; passwords are encrypted under it.
            PasswordUtils seeds = PasswordUtils.getInstance(web.getServerRoot().getPath());
            String oldSeed = seeds.getSeedValue();
            rs.setSessionStoragePassword("s3cret");
            rs.setRedisCacheStoragePassword("r3dis");
            String stored = rs.getSessionStoragePassword();
            // The stored value is ciphertext that decrypts with the old seed.
            assertEquals("s3cret", PasswordUtils.decryptPassword(stored, oldSeed));

            // Once the seed changes, the stored value differs from before and both passwords
            // decrypt with the new seed, so changing the seed re-encrypted them.
            seeds.setSeedValue("a-new-seed");
            assertNotEquals(stored, rs.getSessionStoragePassword());
            assertEquals("s3cret", PasswordUtils.decryptPassword(rs.getSessionStoragePassword(), "a-new-seed"));
            assertEquals("r3dis", PasswordUtils.decryptPassword(rs.getRedisCacheStoragePassword(), "a-new-seed"));
            // The settings file holds the new ciphertext and never the plain password.
            String inFile = Files.readString(new File(web.getServerRoot(), "lib/neo-runtime.xml").toPath());
            assertTrue(inFile.contains(rs.getSessionStoragePassword()));
            assertFalse(inFile.contains("s3cret"));
        }
    }

    @Test
    void virtualPathsAreMappedToFilesDuringARequest() throws Exception {
        // The page lies in the mapped directory, so it is reachable as /lib/util.cfm.
        File page = new File(mapped, "util.cfm");
        Files.writeString(page.toPath(), "util");
        try (WebAppServer web = start()) {
            RuntimeServiceImpl rs = runtime();
            ServletContext sc = web.getContext().getServletContext();
            // A servlet whose service does nothing; it only carries the server's servlet context
            // into the request context.
            GenericServlet servlet = new GenericServlet() {
                public void service(ServletRequest req, ServletResponse res) {
                }
            };
            servlet.init(new ServletConfig() {
                public String getServletName() {
                    return "test";
                }

                public ServletContext getServletContext() {
                    return sc;
                }

                public String getInitParameter(String name) {
                    return null;
                }

                public Enumeration<String> getInitParameterNames() {
                    return Collections.emptyEnumeration();
                }
            });
            // A request context whose current page is in the mapped directory, bound to this
            // thread for the lookups below.
            FusionContext request = new FusionContext();
            request.setServletObjects(servlet, null, null);
            request.setPagePath(new File(mapped, "index.cfm").getPath());
            FusionContext.setCurrent(request);
            try {
                // Under the /lib mapping, both getRealPath and resolveTemplatePath give the
                // canonical file.
                assertEquals(page.getCanonicalPath(), rs.getRealPath(sc, "/lib/util.cfm"));
                assertEquals(page.getCanonicalFile(), rs.resolveTemplatePath("/lib/util.cfm"));
                // A relative name resolves beside the current page, which is in the mapped
                // directory.
                assertEquals(page.getCanonicalFile(), rs.resolveTemplatePath("util.cfm"));
                // A missing file under a mapping gives null.
                assertNull(rs.resolveTemplatePath("/lib/missing.cfm"));
                // a path without a mapping is the web application's own file
                assertEquals(sc.getRealPath("/index.cfm"), rs.getRealPath(sc, "/index.cfm"));
            } finally {
                // Unbinds the request context, even when an assertion fails.
                FusionContext.setCurrent(null);
            }
        }
    }
}
