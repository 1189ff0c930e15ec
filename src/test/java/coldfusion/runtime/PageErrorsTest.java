package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.compiler.NeoTranslator;
import coldfusion.test.WebAppServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Errors in served pages: what a cfcatch reads of the error it caught, which cfcatch type catches
 * which error, and the errors cfthrow raises, caught or not.
 */
class PageErrorsTest {

    @TempDir
    static Path web;

    static WebAppServer server;

    /** The tag handlers the pages use, found by name at translation. */
    static final Class<?>[] TAGS = { coldfusion.tagext.lang.ThrowTag.class, coldfusion.tagext.lang.IncludeTag.class, coldfusion.tagext.io.OutputTag.class };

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

    /** Writes the page, requests it and answers status and body. */
    static String request(String name, String text) throws Exception {
        File page = web.resolve(name).toFile();
        long before = page.lastModified();
        Files.write(page.toPath(), text.getBytes(StandardCharsets.UTF_8));
        page.setLastModified(Math.max(before + 2000, page.lastModified()));
        HttpResponse<byte[]> r = server.post("/" + name);
        return r.statusCode() + " " + new String(r.body(), StandardCharsets.UTF_8);
    }

    @Test
    void cfcatchMembersInTagsAndScript() throws Exception {
        assertEquals("200 Division by zero.|Expression|Variable NOPE is undefined.", request("members.cfm",
                "<cftry><cfset x = 1/0><cfcatch><cfoutput>#cfcatch.message#|#cfcatch.type#|</cfoutput></cfcatch></cftry>"
                + "<cfscript>try { y = nope; } catch (any e) { WriteOutput(e.message); }</cfscript>"));
    }

    @Test
    void catchByErrorKindOrJavaClassName() throws Exception {
        request("Broken.cfm", "<cfset x = >");
        assertEquals("200 expression,expression,missinginclude,template,application,class,", request("kinds.cfm",
                "<cftry><cfset x = 1/0><cfcatch type=\"database\">database,</cfcatch><cfcatch type=\"EXPRESSION\">expression,</cfcatch></cftry>"
                + "<cftry><cfset x = undefinedThing><cfcatch type=\"expression\">expression,</cfcatch></cftry>"
                + "<cftry><cfinclude template=\"none.cfm\"><cfcatch type=\"expression\">wrong,</cfcatch>"
                + "<cfcatch type=\"missinginclude\">missinginclude,</cfcatch></cftry>"
                + "<cftry><cfinclude template=\"Broken.cfm\"><cfcatch type=\"template\">template,</cfcatch></cftry>"
                + "<cfscript>function need(required a) { return a; }</cfscript>"
                + "<cftry><cfset need()><cfcatch type=\"expression\">wrong,</cfcatch><cfcatch type=\"application\">application,</cfcatch></cftry>"
                + "<cftry><cfset x = 1/0><cfcatch type=\"coldfusion.runtime.DivideByZeroException\">class,</cfcatch></cftry>"));
    }

    @Test
    void cfthrowCaughtByItsTypeAndAnyOrAnswered500() throws Exception {
        assertEquals("200 Out of stock|shop.stock|sku 7|E7;any:Out of stock", request("throw.cfm",
                "<cftry><cfthrow message=\"Out of stock\" type=\"shop.stock\" detail=\"sku 7\" errorcode=\"E7\">"
                + "<cfcatch type=\"application\">wrong</cfcatch>"
                + "<cfcatch type=\"shop.stock\"><cfoutput>#cfcatch.message#|#cfcatch.type#|#cfcatch.detail#|#cfcatch.errorcode#;</cfoutput></cfcatch></cftry>"
                + "<cftry><cfthrow message=\"Out of stock\" type=\"shop.stock\"><cfcatch type=\"any\"><cfoutput>any:#cfcatch.message#</cfoutput></cfcatch></cftry>"));
        assertEquals("500 Out of stock", request("uncaught.cfm", "<cfthrow message=\"Out of stock\" type=\"shop.stock\">"));
    }
}
