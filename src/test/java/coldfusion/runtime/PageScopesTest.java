package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.compiler.NeoTranslator;
import coldfusion.server.ServiceFactory;
import coldfusion.test.WebAppServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a served page sees: the server's SERVER scope, its request's URL and FORM, the VARIABLES of the
 * page that includes it, the scopes of the function that made a closure; and what it writes, or not
 * (output="false"). Pages lie in a temporary web root laid over the web application's.
 */
class PageScopesTest {

    @TempDir
    static Path web;

    static WebAppServer server;

    /** The tag handlers the pages use, found by name at translation. */
    static final Class<?>[] TAGS = { coldfusion.tagext.lang.IncludeTag.class, coldfusion.tagext.io.OutputTag.class };

    @BeforeAll
    static void start() throws Exception {
        TemplateClassLoader.setTranslator(NeoTranslator::translate);
        server = new WebAppServer();
        server.getContext().setBaseResource(new ResourceCollection(Resource.newResource(web.toFile()),
                Resource.newResource(new File("src/main/webapp"))));
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static void write(String name, String text) throws Exception {
        File page = web.resolve(name).toFile();
        long before = page.lastModified();
        Files.write(page.toPath(), text.getBytes(StandardCharsets.UTF_8));
        page.setLastModified(Math.max(before + 2000, page.lastModified()));
    }

    /** Writes the page, posts the name/value pairs to path (the page's name and a query string) and answers status and body. */
    static String request(String name, String text, String path, String... form) throws Exception {
        write(name, text);
        HttpResponse<byte[]> r = server.post(path, form);
        return r.statusCode() + " " + new String(r.body(), StandardCharsets.UTF_8);
    }

    @Test
    void serverScopeIsTheRuntimeServices() throws Exception {
        Map scope = ServiceFactory.getRuntimeService().getServerScope();
        assertEquals("200 " + ((Map) scope.get("coldfusion")).get("productlevel") + " " + ((Map) scope.get("os")).get("name"), request("server.cfm",
                "<cfoutput>#server.coldfusion.productlevel# #server.os.name#</cfoutput>", "/server.cfm"));
    }

    @Test
    void includedTemplateSharesTheCallersVariables() throws Exception {
        write("part.cfm", "<cfoutput>#who#</cfoutput><cfset back = \"!\">");
        assertEquals("200 Ada!", request("includer.cfm", "<cfset who=\"Ada\"><cfinclude template=\"part.cfm\"><cfoutput>#back#</cfoutput>",
                "/includer.cfm"));
    }

    @Test
    void urlAndFormFromTheRequest() throws Exception {
        assertEquals("200 abc,posted", request("input.cfm", "<cfoutput>#url.q#,#form.x#</cfoutput>", "/input.cfm?q=abc", "x", "posted"));
    }

    @Test
    void missingIncludeNamesTheTemplate() throws Exception {
        String answer = request("missing.cfm", "<cfinclude template=\"nowhere.cfm\">", "/missing.cfm");
        assertEquals(true, answer.startsWith("500 ") && answer.contains("nowhere.cfm") && !answer.contains("FileNotFoundException"), answer);
    }

    @Test
    void closureSeesTheScopesOfTheFunctionThatMadeIt() throws Exception {
        write("Maker.cfc", "component { function mk(k) { return function(x) { return x * k; }; } }");
        assertEquals("200 15,7,8", request("closure.cfm", "<cfscript>function mk(k) { var add = 2; return function(x) { return x * k + add - 2; }; }"
                + "f = mk(3); g = mk(1); m = new Maker().mk(4); WriteOutput(f(5) & \",\" & g(7) & \",\" & m(2));</cfscript>", "/closure.cfm"));
    }

    @Test
    void outputFalseWritesNothingOfItsOwn() throws Exception {
        write("Quiet.cfc", "<cfcomponent output=\"false\">HIDDEN<cffunction name=\"g\" output=\"false\">ALSO-HIDDEN<cfreturn 2></cffunction></cfcomponent>");
        assertEquals("200 1SHOWN2", request("quiet.cfm", "<cffunction name=\"f\" output=\"false\">SHOULD-NOT-SHOW<cfreturn 1></cffunction>"
                + "<cffunction name=\"h\" output=\"true\">SHOWN</cffunction><cfoutput>#f()##h()##new Quiet().g()#</cfoutput>", "/quiet.cfm"));
    }
}
