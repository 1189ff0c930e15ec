/*
 * Starts the web application in-process once for all tests, with NeoTranslator installed as the
 * translator TemplateClassLoader uses. Pages come from a temporary directory laid ahead of
 * src/main/webapp. request writes a page, moves its modification time forward so a rewrite counts
 * as newer, and posts to it. run also requires status 200 and returns the body. Each test compares
 * the body with the text the page should write, or for errors with the 500 status and message.
 */
package coldfusion.compiler.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.compiler.NeoTranslator;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.ServiceFactory;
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
 * CFML pages of the test's own, requested from the web application started
 * in-process: its page servlet parses, translates, assembles and runs them.
 * The pages lie in a temporary web root laid over the web application's
 * (which gives the base component, WEB-INF/cftags/component.cfc).
 */
class TranslatorTest {

    /**
     * Static so it lasts for the whole class; JUnit creates and removes the directory.
     */
    @TempDir
    static Path web;

    static WebAppServer server;

    /** The tag handlers the pages use, found by name at translation: a test compiled alone gets them compiled too. */
    static final Class<?>[] TAGS = { coldfusion.tagext.net.HttpTag.class, coldfusion.tagext.net.HttpParamTag.class };

    @BeforeAll
    static void start() throws Exception {
        // Installed before the server starts, so the first page requested is translated by
        // NeoTranslator.
        TemplateClassLoader.setTranslator(NeoTranslator::translate);
        server = new WebAppServer();
        // The temporary root comes first, so a page written there is found before a file of the
        // same name in src/main/webapp, which supplies the rest, such as the base component.
        server.getContext().setBaseResource(new ResourceCollection(Resource.newResource(web.toFile()),
                Resource.newResource(new File("src/main/webapp"))));
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** Writes the page (dated later than its last version) and requests it. */
    private static HttpResponse<byte[]> request(String name, String text) throws Exception {
        File page = web.resolve(name).toFile();
        // lastModified is 0 for a file not yet written. Setting the new time to at least two
        // seconds past the old one keeps a rewrite within the same second from looking unchanged;
        // an old time of 10000 gives at least 12000.
        long before = page.lastModified();
        Files.write(page.toPath(), text.getBytes(StandardCharsets.UTF_8));
        page.setLastModified(Math.max(before + 2000, page.lastModified()));
        return server.post("/" + name);
    }

    private static String run(String name, String text) throws Exception {
        HttpResponse<byte[]> r = request(name, text);
        String body = new String(r.body(), StandardCharsets.UTF_8);
        // The body is the failure message, so the page's error text shows when the status is not
        // 200.
        assertEquals(200, r.statusCode(), body);
        return body;
    }

    @Test
    void pageWithTagsLoopsAndSwitch() throws Exception {
        // x is 1+2*3 = 7, s is "a7b", and ## writes one #. x IS 7 picks "big". The loops write
        // 1;2;3;, a;b;, 10,20, and A=1;, with the key coming back upper-cased. The condition loop
        // writes 1 to 3 and leaves n at 3, which picks "three".
        assertEquals("x=7,s=a7b,#|big|1;2;3;|a;b;|10,20,|A=1;|123|three", run("page.cfm", "<cfset x = 1 + 2 * 3><cfset s = \"a#x#b\">"
                + "<cfset arr = [10, 20]><cfset st = {a: 1}><cfset n = 0>"
                + "<cfoutput>x=#x#,s=#s#,##|</cfoutput>"
                + "<cfif x LT 5>small<cfelseif x IS 7>big<cfelse>other</cfif>|"
                + "<cfoutput><cfloop from=\"1\" to=\"3\" index=\"i\">#i#;</cfloop>|<cfloop list=\"a,b\" index=\"e\">#e#;</cfloop>|"
                + "<cfloop array=\"#arr#\" index=\"v\">#v#,</cfloop>|<cfloop collection=\"#st#\" item=\"k\">#k#=#st[k]#;</cfloop>|</cfoutput>"
                + "<cfloop condition=\"n LT 3\"><cfset n = n + 1><cfoutput>#n#</cfoutput></cfloop>|"
                + "<cfswitch expression=\"#n#\"><cfcase value=\"1,2\">low</cfcase><cfcase value=\"3\">three</cfcase>"
                + "<cfdefaultcase>other</cfdefaultcase></cfswitch>"));
    }

    @Test
    void loopControlDynamicCaseAndReturnThroughFinally() throws Exception {
        // cfcontinue skips i = 2 and cfbreak stops at 4, so only 1 and 3 are written. The case
        // value #y# evaluates to 7. f writes t, its finally writes f, and then the returned r is
        // output.
        assertEquals("13|seven|tfr", run("control.cfm", "<cfset y = 7><cfloop from=\"1\" to=\"9\" index=\"i\">"
                + "<cfswitch expression=\"#i#\"><cfcase value=\"2\"><cfcontinue></cfcase></cfswitch>"
                + "<cfif i EQ 4><cfbreak></cfif><cfoutput>#i#</cfoutput></cfloop>|"
                + "<cfswitch expression=\"7\"><cfcase value=\"#y#\">seven</cfcase><cfdefaultcase>other</cfdefaultcase></cfswitch>|"
                + "<cfscript>function f() { try { WriteOutput(\"t\"); return \"r\"; } finally { WriteOutput(\"f\"); } }</cfscript>"
                + "<cfoutput>#f()#</cfoutput>"));
        // a loop body that starts with a built-in given a closure: the loop jumps back to where the closure is made
        assertEquals("3", run("closurearg.cfm", "<cfscript>i = 0; do { duplicate(function() { return 1; }); i++; } while (i < 3); writeOutput(i);</cfscript>"));
    }

    @Test
    void largePageIsSplitIntoMethods() throws Exception {
        // Six thousand output expressions make a body large enough to be split across methods; the
        // output must still be six thousand x's.
        assertEquals("x".repeat(6000), run("large.cfm", "<cfset x = \"x\"><cfoutput>" + "#x#".repeat(6000) + "</cfoutput>"));
    }

    @Test
    void functionsInTagsAndScriptClosuresAndEvaluate() throws Exception {
        // add(1) uses b's default 2 to give 3; twice(5) is 10; f(2) is 6; the loop skips i = 2, so
        // total is 1+3+4 = 8; evaluate reads "1 + total" at run time as 9.
        assertEquals("3,10,6,8,9|w", run("functions.cfm", "<cffunction name=\"add\"><cfargument name=\"a\" required=\"true\">"
                + "<cfargument name=\"b\" default=\"2\"><cfset var t = a + b><cfreturn t></cffunction>"
                + "<cfscript>function twice(required numeric n) { var r = n * 2; return r; }"
                + "f = function(x) { return x * 3; };"
                + "total = 0; for (i = 1; i <= 4; i++) { if (i == 2) continue; total += i; }</cfscript>"
                + "<cfoutput>#add(1)#,#twice(5)#,#f(2)#,#total#,#evaluate(\"1 + total\")#</cfoutput>"
                + "<cfscript>WriteOutput(\"|w\");</cfscript>"));
    }

    @Test
    void tagWithMixedCaseAttributesAndParamTag() throws Exception {
        // target.cfm writes 2, which cfhttp fetches below.
        run("target.cfm", "<cfoutput>#1 + 1#</cfoutput>");
        // Attribute names in mixed case and a nested cfhttpparam; the page writes the fetched body
        // and the status code.
        assertEquals("2|200", run("http.cfm", "<cfhttp url=\"" + server.uri("/target.cfm") + "\" method=\"post\" result=\"r\""
                + " multipartType=\"form-data\" getAsBinary=\"no\"><cfhttpparam type=\"formfield\" name=\"a\" value=\"1\"></cfhttp>"
                + "<cfscript>WriteOutput(r.fileContent & \"|\" & r.responseHeader.status_code);</cfscript>"));
    }

    @Test
    void componentsCreatedAndCalled() throws Exception {
        // Only the components' files matter here; the responses to these requests are not checked.
        request("Person.cfc", "component accessors=\"true\" { property name=\"first\"; property name=\"age\";"
                + " function init(required string name) { variables.first = arguments.name; return this; }"
                + " function greet() { return \"Hi \" & first; }"
                + " remote function hello(who) { return \"hello \" & who; } }");
        request("Counter.cfc", "<cfcomponent><cfset variables.n = 0>"
                + "<cffunction name=\"next\"><cfset variables.n = variables.n + 1><cfreturn variables.n></cffunction></cfcomponent>");
        // accessors="true" provides setAge, getAge and getFirst. Counter's n reaches 2 after two
        // next calls, and 2 plus 10 is 12.
        assertEquals("Hi Ann,30,Ann|Hi Bob|12", run("objects.cfm", "<cfscript>p = new Person(\"Ann\"); p.setAge(30);"
                + "WriteOutput(p.greet() & \",\" & p.getAge() & \",\" & p.getFirst());"
                + "q = createObject(\"component\", \"Person\").init(\"Bob\"); WriteOutput(\"|\" & q.greet() & \"|\");"
                + "c = new Counter(); c.next(); WriteOutput(c.next() + 10);</cfscript>"));
        // Posting method and its argument to the .cfc calls the remote function and returns its
        // result as the body.
        HttpResponse<byte[]> r = server.post("/Person.cfc", "method", "hello", "who", "you");
        assertEquals("hello you", new String(r.body(), StandardCharsets.UTF_8));
    }

    @Test
    void tryCatchFinallyAroundAnError() throws Exception {
        // Reading undefinedThing throws before c is set to "not reached", so the catch and then
        // the finally give "caught+fin"; the tag form does the same with nope.
        assertEquals("caught+fin|tagcaught+tagfin", run("try.cfm", "<cfscript>c = \"\";"
                + "try { x = undefinedThing; c = \"not reached\"; } catch (any e) { c = \"caught\"; } finally { c = c & \"+fin\"; }"
                + "</cfscript><cfoutput>#c#|</cfoutput>"
                + "<cftry><cfoutput>#nope#</cfoutput><cfcatch type=\"any\">tagcaught</cfcatch><cffinally>+tagfin</cffinally></cftry>"));
    }

    @Test
    void syntaxErrorAndBadNestingAnsweredWithLine() throws Exception {
        // request rather than run, because a 500 is expected; column 12 is where the expression
        // after = is missing.
        HttpResponse<byte[]> r = request("syntax.cfm", "<cfset v = 1>\n<cfset v = >");
        String body = new String(r.body(), StandardCharsets.UTF_8);
        assertEquals(500, r.statusCode());
        assertTrue(body.startsWith("Invalid CFML construct found on line 2 at column 12"), body);
        assertTrue(body.contains("syntax.cfm"), body);

        r = request("nesting.cfm", "<cfif true>\n<cfloop from=\"1\" to=\"2\" index=\"i\">\n</cfif></cfloop>");
        body = new String(r.body(), StandardCharsets.UTF_8);
        assertEquals(500, r.statusCode());
        assertTrue(body.startsWith("The end tag </cfif> on line 3"), body);
    }

    @Test
    void changedPageRecompiledUnlessTrustedCache() throws Exception {
        assertEquals("one", run("changed.cfm", "<cfset v = \"one\"><cfoutput>#v#</cfoutput>"));
        // The rewrite is translated again because request moved the file's time forward.
        assertEquals("two", run("changed.cfm", "<cfset v = \"two\"><cfoutput>#v#</cfoutput>"));
        RuntimeServiceImpl runtime = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        // With the trusted cache on, the changed file is not picked up and "two" is served; once
        // it is turned off, the next write is picked up.
        runtime.setTrustedCache(true);
        try {
            assertEquals("two", run("changed.cfm", "<cfset v = \"three\"><cfoutput>#v#</cfoutput>"));
        } finally {
            runtime.setTrustedCache(false);
        }
        assertEquals("four", run("changed.cfm", "<cfset v = \"four\"><cfoutput>#v#</cfoutput>"));
    }
}
