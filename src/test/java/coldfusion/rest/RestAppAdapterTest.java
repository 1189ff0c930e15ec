package coldfusion.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.CfmServlet;
import coldfusion.compiler.NeoTranslator;
import coldfusion.filter.FusionContext;
import coldfusion.rest.core.AppNameRootPair;
import coldfusion.rest.servlet.CFRestServlet;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.CFService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebAppCFService;
import coldfusion.test.WebAppServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * REST applications registered at the server start (CFService.setupJaxrs with the applications that
 * lib/neo-jaxrs.xml lists) and resolved by RestAppAdapter. Application files are CFML the translator
 * compiles, but for those that CFML cannot write yet (a page cannot call Java): the test hands TemplateClassLoader the hand-written classes below, shaped like the
 * compiler's output for the CFML in their comments.
 */
public class RestAppAdapterTest {

    static File apps;
    static File root;
    static ServletContext context;
    static ServletConfig config;
    static final Map<String, Class> templates = new HashMap<String, Class>();
    public static Boolean contextKept;

    /**
     * The runtime settings the component factory needs. The factory keeps the first runtime service it sees,
     * so once this test is over the proxy hands every call on to the one the server holds then.
     */
    static final RuntimeService runtime = (RuntimeService) Proxy.newProxyInstance(RuntimeService.class.getClassLoader(),
            new Class[]{RuntimeService.class}, (p, m, a) -> {
                RuntimeService now = ServiceFactory.getRuntimeService();
                if (now != null && now != p) {
                    try {
                        return m.invoke(now, a);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                return m.getName().equals("getMappings") ? new HashMap() : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });

    @AfterAll
    static void done() {
        ServiceFactory.setRuntimeService(null);
        ServiceFactory.setJaxRsService(null);
    }

    static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
            Object r = answer.apply(m.getName(), a);
            return r == null && m.getReturnType() == boolean.class ? Boolean.FALSE : r;
        }));
    }

    @BeforeAll
    static void server() throws Exception {
        File web = Files.createTempDirectory("cfweb").toFile().getCanonicalFile();
        new File(web, "WEB-INF/cftags").mkdirs();
        new File(web, "WEB-INF/cftags/component.cfc").createNewFile();
        apps = Files.createTempDirectory("restapps").toFile().getCanonicalFile();
        root = Files.createTempDirectory("cfroot").toFile();
        new File(root, "lib").mkdirs();
        context = proxy(ServletContext.class, (m, a) -> m.equals("getRealPath") ? web + (String) a[0] : null);
        config = proxy(ServletConfig.class, (m, a) -> m.equals("getServletContext") ? context : null);
        templates.put("loop/Application.cfc", Loop.class);
        templates.put("spin/Application.cfc", Spin.class);
    }

    /**
     * The engine's page servlet (CfmServlet) on a web root with the base component, and the test's translator;
     * set again for each start, as a started web application puts its own in their place.
     */
    static void pageServlet() throws Exception {
        new CfmServlet().init(config);
        TemplateClassLoader.setTranslator(path -> {
            File f = new File(path);
            Class c = templates.get(f.getParentFile().getName() + "/" + f.getName());
            if (c == null) {
                return NeoTranslator.translate(path);
            }
            LinkedHashMap<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
            try (InputStream in = c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class")) {
                classes.put(c.getName(), in.readAllBytes());
            }
            return classes;
        });
    }

    /** An application folder with the given application file and its text (no file if null). */
    static File app(String folder, String applicationFile, String text) throws Exception {
        File dir = new File(apps, folder);
        dir.mkdirs();
        if (applicationFile != null) {
            Files.writeString(new File(dir, applicationFile).toPath(), text);
        }
        return dir;
    }

    /**
     * Runs the start's REST step (CFService.setupJaxrs) over a server root whose neo-jaxrs.xml lists the
     * applications. The application files run on the engine's page servlet (pageServlet()).
     */
    static JaxRsServiceImpl start(Object... folderNamePairs) throws Exception {
        pageServlet();
        new WebAppCFService(root.getPath(), context);
        ServiceFactory.setRuntimeService(runtime);
        Files.writeString(CFService.getFile("neo-jaxrs.xml").toPath(), jaxrs(folderNamePairs));
        CFService.setupJaxrs(null);
        return (JaxRsServiceImpl) ServiceFactory.getJaxRsService();
    }

    /** neo-jaxrs.xml listing the applications (folder, name or null). */
    static String jaxrs(Object... folderNamePairs) {
        StringBuilder xml = new StringBuilder("<map><entry key=\"applications\"><vector>");
        for (int i = 0; i < folderNamePairs.length; i += 2) {
            xml.append("<map><entry key=\"path\"><string>").append(folderNamePairs[i]).append("</string></entry>");
            if (folderNamePairs[i + 1] != null) {
                xml.append("<entry key=\"name\"><string>").append(folderNamePairs[i + 1]).append("</string></entry>");
            }
            xml.append("</map>");
        }
        return xml.append("</vector></entry></map>").toString();
    }

    @Test
    void theServerStartRegistersTheListedApplications() throws Exception {
        File bare = app("bare", null, null);
        File nameless = app("nameless", null, null);
        try (WebAppServer web = new WebAppServer()) {
            Files.writeString(new File(web.getServerRoot(), "lib/neo-jaxrs.xml").toPath(), jaxrs(bare, "Bare", nameless, null));
            web.start();
            AppNameRootPair app = ((JaxRsServiceImpl) ServiceFactory.getJaxRsService()).getApplication("bare");
            assertArrayEquals(new File[]{bare}, app.getRestDirectory());
            assertEquals(Boolean.FALSE, app.getSkipCFCOnError());
            assertEquals(Boolean.TRUE, app.getGenrateRestDoc());
            String log = Files.readString(new File(web.getServerRoot(), "logs/server.log").toPath());
            assertTrue(log.contains("REST application in " + nameless + " not registered: The REST application in " + nameless
                    + " has no name: name it in its registration or in its Application.cfc or Application.cfm.") && log.contains("Server started"), log);
        }
    }

    @Test
    void applicationCfcRestSettingsAreRegistered() throws Exception {
        File orders = app("orders", "Application.cfc", "component { this.name = \"Orders\"; this.restsettings.cfclocation = \"api,missing\";"
                + " this.restsettings.skipcfcwitherror = true; this.restsettings.generateRestDoc = \"no\"; }");
        new File(orders, "api").mkdir();
        AppNameRootPair app = start(orders, null).getApplication("orders");
        assertEquals("Orders", app.getAppName());
        assertArrayEquals(new File[]{new File(orders, "api"), new File("missing")}, app.getRestDirectory());
        assertEquals(Boolean.TRUE, app.getSkipCFCOnError());
        assertEquals(Boolean.FALSE, app.getGenrateRestDoc());
    }

    @Test
    void anApplicationCfmRunsAndTheFolderIsTheRestFolder() throws Exception {
        File legacy = app("legacy", "Application.cfm", "<cfapplication name=\"Legacy\">");
        AppNameRootPair app = start(legacy, null).getApplication("legacy");
        assertEquals("Legacy", app.getAppName());
        assertArrayEquals(new File[]{legacy}, app.getRestDirectory());
        assertEquals(Boolean.FALSE, app.getSkipCFCOnError());
        assertNull(app.getGenrateRestDoc());
    }

    @Test
    void anApplicationFileThatFailsOrReentersItsInitialisation() throws Exception {
        File broken = app("broken", "Application.cfc", "component { this.name = undefinedThing; }");
        File loop = app("loop", "Application.cfc", "<!--- RestAppAdapterTest.Loop --->");
        File spin = app("spin", "Application.cfc", "<!--- RestAppAdapterTest.Spin --->");
        JaxRsServiceImpl rest = start(broken, "Broken", loop, null, spin, "Spin");
        AppNameRootPair app = rest.getApplication("broken");
        assertNull(app.getRestDirectory());
        assertTrue(RestAppAdapter.getSkipCFCOnError(app));
        assertEquals("Loop", rest.getApplication("loop").getAppName());
        assertEquals(Boolean.TRUE, contextKept);
        assertNull(rest.getApplication("spin"));
    }

    // ---- application files that CFML cannot write yet, as the compiler would translate them

    /**
     * loop/Application.cfc: component { try { (REST initialisation of this folder) } catch (any e) {}
     * this.name = "Loop"; } — records whether the request context survived the failed re-entry.
     */
    public static class Loop extends CFComponent {
        static final AttributeCollection metadata = new AttributeCollection(new Object[0]);
        public Object getMetadata() { return metadata; }

        protected Object runPage() throws Throwable {
            FusionContext before = FusionContext.getCurrent();
            try {
                RestAppAdapter.getAppKey(new AppNameRootPair(new File(getPagePath()).getParentFile(), null));
            } catch (CFRestServlet.RecursiveApplicationInitializationException e) {
            }
            contextKept = FusionContext.getCurrent() == before;
            _structSetAt("THIS", new Object[]{"NAME"}, "Loop");
            return null;
        }
    }

    /** spin/Application.cfc: component { (REST initialisation of this folder) }. */
    public static class Spin extends CFComponent {
        static final AttributeCollection metadata = new AttributeCollection(new Object[0]);
        public Object getMetadata() { return metadata; }

        protected Object runPage() throws Throwable {
            RestAppAdapter.getAppKey(new AppNameRootPair(new File(getPagePath()).getParentFile(), null));
            return null;
        }
    }
}
