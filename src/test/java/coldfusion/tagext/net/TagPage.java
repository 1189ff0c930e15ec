package coldfusion.tagext.net;

import coldfusion.compiler.NeoTranslator;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.test.WebAppServer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;

/**
 * The web application started in-process over a temporary web root: the test writes CFML pages there and
 * requests them over HTTP; the page servlet translates and runs them.
 */
public class TagPage implements AutoCloseable {

    /** The tag handlers the pages use, found by name at translation: a test compiled alone gets them compiled too. */
    static final Class<?>[] TAGS = { HttpTag.class, HttpParamTag.class, coldfusion.tagext.lang.LogTag.class, coldfusion.tagext.lang.IncludeTag.class,
            coldfusion.tagext.lang.ThrowTag.class, coldfusion.tagext.io.OutputTag.class };

    public final Path web;
    public final WebAppServer server;
    private int pages;

    public TagPage() throws Exception {
        TemplateClassLoader.setTranslator(NeoTranslator::translate);
        web = Files.createTempDirectory("cfweb");
        server = new WebAppServer();
        server.getContext().setBaseResource(new ResourceCollection(Resource.newResource(web.toFile()),
                Resource.newResource(new File("src/main/webapp"))));
        server.start();
    }

    /** Writes a file of the web root (a template, component or tag that the pages use). */
    public void write(String name, String text) throws Exception {
        Files.createDirectories(web.resolve(name).getParent());
        Files.write(web.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the CFML text as a new page and requests it. */
    public HttpResponse<byte[]> request(String text) throws Exception {
        String name = "page" + (++pages) + ".cfm";
        Files.write(web.resolve(name), text.getBytes(StandardCharsets.UTF_8));
        return server.post("/" + name);
    }

    /** The output of a new page with the CFML text; a page error gives its status and message. */
    public String run(String text) throws Exception {
        HttpResponse<byte[]> r = request(text);
        String body = new String(r.body(), StandardCharsets.UTF_8);
        return r.statusCode() == 200 ? body : r.statusCode() + " " + body;
    }

    public void close() throws Exception {
        server.close();
    }

    public interface Body {
        void run() throws Throwable;
    }

    /**
     * Runs the body hand-driven on a request of the named application, on this thread, for what a page cannot
     * reach yet (pages run in no application; no cfinclude tag); returns what the request wrote.
     */
    public static String inRequest(String application, Body body) throws Throwable {
        StringWriter out = new StringWriter();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(TagPage.class.getClassLoader(), new Class[]{HttpServletResponse.class},
                (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(out) : null);
        FusionContext context = new FusionContext();
        context.setApplicationName(application);
        FusionContext old = FusionContext.setCurrent(context);
        try {
            coldfusion.CfmServlet servlet = coldfusion.CfmServlet.getCfmServlet();
            context.pageContext = new NeoPageContext(servlet == null ? null : servlet.getServletContext(), null, null, context);
            context.pageContext.initialize(null, null, response, null, false, 0, true);
            body.run();
            context.pageContext.getOut().flush();
            return out.toString();
        } finally {
            FusionContext.setCurrent(old);
        }
    }
}
