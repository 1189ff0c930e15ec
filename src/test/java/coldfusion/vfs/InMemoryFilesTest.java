package coldfusion.vfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.filter.CfincludeFilter;
import coldfusion.filter.FusionContext;
import coldfusion.log.LogService;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Pages;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.HttpParamTag;
import coldfusion.tagext.net.HttpTag;
import coldfusion.tagext.net.TagPage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ram:// files as the started runtime serves them: cfhttp saves into them, pages and components stored in
 * them run through RuntimeServiceImpl (mapping /inmem to ram:///inmem) and TemplateProxyFactory, and the
 * server's and the application's in-memory switches refuse them.
 */
class InMemoryFilesTest {

    /** ram:///inmem/show.cfm: writeOutput(createObject("component", "inmem.Dog").sound &amp; "," &amp; new Dog().sound). */
    public static class Show extends CFPage {
        public Object getMetadata() { return Pages.meta("name", "show"); }

        protected Object runPage() throws Throwable {
            _set("D", CreateObject("component", "inmem.Dog"));
            _set("E", _createObject("Dog", new Object[0]));
            pageContext.getOut().write(Cast._String(_resolveAndAutoscalarize("D", new String[]{"SOUND"})) + ","
                    + Cast._String(_resolveAndAutoscalarize("E", new String[]{"SOUND"})));
            return null;
        }
    }

    /** ram:///inmem/Dog.cfc: component { this.sound = "woof"; }. */
    public static class Dog extends CFComponent {
        static final AttributeCollection metadata = Pages.meta();
        public Object getMetadata() { return metadata; }

        protected Object runPage() throws Throwable {
            _structSetAt("THIS", new Object[]{"SOUND"}, "woof");
            return null;
        }
    }

    static Path root;
    static RuntimeServiceImpl rs;
    static RuntimeService oldRuntime;
    static HttpServer server;
    static int translations;
    static StringWriter response;

    @BeforeAll
    static void start() throws Exception {
        root = Files.createTempDirectory("cfram").toRealPath();
        Files.createDirectories(root.resolve("lib"));
        Files.createDirectories(root.resolve("WEB-INF/cftags"));
        Files.write(root.resolve("WEB-INF/cftags/component.cfc"), new byte[0]);
        Files.copy(Path.of("src/main/webapp/WEB-INF/cfusion/lib/neo-runtime.xml"), root.resolve("lib/neo-runtime.xml"));
        LogService logs = new LogService(null, root.resolve("logs").toString());
        logs.start();
        ServiceFactory.setLoggingService(logs);
        rs = new RuntimeServiceImpl(root.resolve("lib/neo-runtime.xml").toFile(), root.toString(), "jetty", "");
        rs.start();
        rs.getMappings().put("/inmem", "ram:///inmem");
        oldRuntime = ServiceFactory.getRuntimeService();
        ServiceFactory.setRuntimeService(rs);
        // TemplateProxyFactory takes the runtime service once; tests swap it, so it follows ServiceFactory's
        Field runtime = TemplateProxyFactory.class.getDeclaredField("runtime");
        runtime.setAccessible(true);
        runtime.set(null, Proxy.newProxyInstance(RuntimeService.class.getClassLoader(), new Class[]{RuntimeService.class}, (p, m, a) -> {
            try {
                return m.invoke(ServiceFactory.getRuntimeService(), a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
        TemplateClassLoader.setTranslator(path -> {
            Class c = path.endsWith("show.cfm") ? Show.class : path.endsWith("Dog.cfc") ? Dog.class : Pages.BaseComponent.class;
            translations += c == Show.class ? 1 : 0;
            LinkedHashMap<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
            try (InputStream in = c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class")) {
                classes.put(c.getName(), in.readAllBytes());
            }
            return classes;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", x -> {
            byte[] b = "in memory".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        TemplateClassLoader.setTranslator(null);
        ServiceFactory.setRuntimeService(oldRuntime);
    }

    @BeforeEach
    void storeTemplates() throws Exception {
        new VFile("ram:///inmem").getFileObject().createFolder();
        for (String name : new String[]{"show.cfm", "Dog.cfc"}) {
            try (OutputStream out = new VFile("ram:///inmem/" + name).getOutputStream(false)) {
                out.write("<!--- translated by the test --->".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @AfterEach
    void unbind() {
        FusionContext.setCurrent(null);
    }

    /** Binds a request of the application (none when null) writing to response. */
    static FusionContext request(String application) throws Exception {
        ServletContext sc = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class[]{ServletContext.class},
                (p, m, a) -> m.getName().equals("getRealPath") ? root + (String) a[0] : null);
        response = new StringWriter();
        FusionContext context = new FusionContext();
        context.setApplicationName(application);
        FusionContext.setCurrent(context);
        context.pageContext = new NeoPageContext(sc, null, null, context);
        context.pageContext.initialize(null, null, (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class[]{HttpServletResponse.class}, (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(response) : null),
                null, false, 0, true);
        return context;
    }

    /** cfinclude template="/inmem/show.cfm", as resolved by the runtime. */
    static String include() throws Throwable {
        FusionContext context = request(null);
        File page = rs.resolveTemplatePath("/inmem/show.cfm");
        assertTrue(page instanceof VFile);
        context.setPagePath(page.getPath());
        new CfincludeFilter().include(page.getPath(), context);
        FusionContext.setCurrent(null);
        return response.toString();
    }

    static TagPage cfhttp(String application, String path, String file) throws Throwable {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
        return TagPage.run(application, p -> p.tag(HttpTag.class, t -> {
            t.setUrl(url);
            t.setPath(path);
            t.setFile(file);
        }, HttpParamTag.class));
    }

    @Test
    void cfhttpSavesTheResponseInMemoryOnly() throws Throwable {
        cfhttp(null, "ram://", "saved.txt");
        try (InputStream in = VFSFileFactory.getInputStream("ram:///saved.txt")) {
            assertArrayEquals("in memory".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        // java.io.File would have taken ram:///saved.txt as ram:/saved.txt under the working directory
        assertFalse(new File("ram:").exists());
        assertFalse(Files.exists(root.resolve("saved.txt")));
    }

    @Test
    void ramPagesAreIncludedAndRamComponentsCreated() throws Throwable {
        assertEquals("woof,woof", include());
        request(null);
        assertEquals("ram:///inmem/show.cfm", rs.getRealPath(FusionContext.getCurrent().getServletContext(), "/inmem/show.cfm"));
        assertNull(rs.resolveTemplatePath("/inmem/none.cfm"));
    }

    @Test
    void switchedOffRamPathsAreRefused() throws Throwable {
        Struct fs = new Struct();
        fs.put("enabled", "false");
        ApplicationScopeTracker.getApplicationScope("noram").getApplicationSettingsMap().put("inmemoryfilesystem", fs);
        request("noram");
        assertThrows(VFSApplicationException.class, () -> rs.resolveTemplatePath("/inmem/show.cfm"));
        assertThrows(VFSApplicationException.class, () -> cfhttp("noram", "ram://", "refused.txt"));
        assertFalse(new VFile("ram:///refused.txt").exists());
        assertEquals("woof,woof", include());   // other applications keep it

        rs.setEnableInMemoryFileSystem(false);
        try {
            assertFalse(rs.isInMemoryFileSystemEnabled());
            request(null);
            assertThrows(VFSException.class, () -> rs.resolveTemplatePath("/inmem/show.cfm"));
            assertThrows(VFSException.class, () -> cfhttp(null, "ram://", "refused.txt"));
        } finally {
            rs.setEnableInMemoryFileSystem(true);
        }
        // switching it off cleaned the in-memory files
        assertFalse(new VFile("ram:///inmem/show.cfm").exists());
    }

    @Test
    void ramFoldersAnswerAsFolders() throws Throwable {
        include();
        int before = translations;
        include();
        assertEquals(before, translations);
        // outside a request, as an administrator clears a folder from the template cache
        File folder = VFSFileFactory.getFileObject("ram:///inmem");
        assertTrue(VFSFileFactory.exists(folder));
        rs.clearTemplateFolderFromCache("ram:///inmem", false);
        include();
        assertEquals(before + 1, translations);
    }
}
