/*
 * Serves CFML pages through one shared TagPage and checks what a running page can see and what it
 * writes. The tests cover SERVER values from the runtime service, URL and FORM from a real
 * request, and the VARIABLES shared with included templates. Closures keep the scopes of the
 * function or component that made them. Kept components and closures write into whichever request
 * calls them, and output="false" silences a component's or function's own text.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.TagPage;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What a served page sees: the server's SERVER scope, its request's URL and FORM, the VARIABLES of the
 * page that includes it (and the scopes of the function that includes it), the scopes of the function
 * and the component that made a closure; and what it writes, or not (output="false").
 */
class PageScopesTest {

    /**
     * One server for the whole class. Templates written by one test stay in the root for later
     * tests.
     */
    static TagPage pages;

    @BeforeAll
    static void start() throws Exception {
        pages = new TagPage();
    }

    @AfterAll
    static void stop() throws Exception {
        pages.close();
    }

    @Test
    void serverScopeIsTheRuntimeServices() throws Exception {
        // The expected text is built from the same map the page reads, so it holds whatever values
        // the server has.
        Map scope = ServiceFactory.getRuntimeService().getServerScope();
        assertEquals(((Map) scope.get("coldfusion")).get("productlevel") + " " + ((Map) scope.get("os")).get("name"), pages.run(
                "<cfoutput>#server.coldfusion.productlevel# #server.os.name#</cfoutput>"));
    }

    @Test
    void serverEntriesPutReadOnlyRefuseAPagesAssignment() throws Exception {
        // productname is read-only in SERVER, so assigning it answers 500 with this message.
        assertEquals("500 productname is final or read-only and cannot be assigned.",
                pages.run("<cfset server.coldfusion.productname = \"Other\">"));
        // productlevel is put writable; the server's own putReadOnly still replaces os.name on Unix
        assertEquals("UNIX", pages.run("<cfset server.coldfusion.productlevel = server.coldfusion.productlevel><cfoutput>#server.os.name#</cfoutput>"));
    }

    @Test
    void includedTemplateSharesTheCallersVariables() throws Exception {
        // The included page reads `who` from the caller and sets `back`, which the caller then
        // prints: "Ada!".
        pages.write("part.cfm", "<cfoutput>#who#</cfoutput><cfset back = \"!\">");
        assertEquals("Ada!", pages.run("<cfset who=\"Ada\"><cfinclude template=\"part.cfm\"><cfoutput>#back#</cfoutput>"));
    }

    @Test
    void urlAndFormFromTheRequest() throws Exception {
        pages.write("input.cfm", "<cfoutput>#url.q#,#form.x#</cfoutput>");
        // A POST with the query string q=abc and the form field x=posted; the page prints both.
        HttpResponse<byte[]> r = pages.server.post("/input.cfm?q=abc", "x", "posted");
        assertEquals("200 abc,posted", r.statusCode() + " " + new String(r.body(), StandardCharsets.UTF_8));
    }

    @Test
    void missingIncludeNamesTheTemplate() throws Exception {
        String answer = pages.run("<cfinclude template=\"nowhere.cfm\">");
        // The 500 answer names the missing template and not the Java exception class.
        assertEquals(true, answer.startsWith("500 ") && answer.contains("nowhere.cfm") && !answer.contains("FileNotFoundException"), answer);
    }

    @Test
    void closureSeesTheScopesOfTheFunctionThatMadeIt() throws Exception {
        // A closure made in a component method keeps that method's `k`.
        pages.write("Maker.cfc", "component { function mk(k) { return function(x) { return x * k; }; } }");
        // mk(3)(5) is 5 × 3 + 2 − 2 = 15; g(7) is 7 × 1 + 2 − 2 = 7; the component's closure gives
        // 2 × 4 = 8.
        assertEquals("15,7,8", pages.run("<cfscript>function mk(k) { var add = 2; return function(x) { return x * k + add - 2; }; }"
                + "g = mk(1); m = new Maker().mk(4); WriteOutput(mk(3)(5) & \",\" & g(7) & \",\" & m(2));</cfscript>"));
    }

    @Test
    void closureAssignsWhereItFindsTheName() throws Exception {
        // The closure finds `n` in makeCounter's local scope and updates it there: 5 becomes 6,
        // then 7. The page's own `n` stays "page".
        assertEquals("6,7,page", pages.run("<cfscript>function makeCounter(start=0) { var n = start; return function() { n = n + 1; return n; }; }"
                + "n = \"page\"; c = makeCounter(5); WriteOutput(c() & \",\" & c() & \",\" & n);</cfscript>"));
    }

    @Test
    void closureMadeInAMethodSeesTheComponent() throws Exception {
        // Inside the closure, unqualified `name` and `variables.name` both read the component's
        // VARIABLES, and `this.kind()` calls the component's method.
        pages.write("Feeder.cfc", "component { function init() { variables.name = \"Rex\"; return this; } function kind() { return \"dog\"; }"
                + " function feeder() { return function(x) { return name & \" eats \" & x & \",\" & variables.name & \",\" & this.kind(); }; } }");
        assertEquals("Rex eats bones,Rex,dog", pages.run("<cfscript>f = new Feeder().feeder(); WriteOutput(f(\"bones\"));</cfscript>"));
    }

    @Test
    void templateIncludedInAFunctionSeesItsScopes() throws Exception {
        // The included page reads the function's var `insideFn` and `arguments.x`, and its
        // `local.back` replaces the function's var `back`. So f2(3) writes "v3,3" and returns "!".
        pages.write("part_e.cfm", "<cfoutput>#insideFn#,#arguments.x#</cfoutput><cfset local.back = \"!\">");
        assertEquals("v3,3!", pages.run("<cfscript>function f2(x) { var insideFn = \"v\" & x; var back = \"\"; include \"part_e.cfm\"; return back; }"
                + "WriteOutput(f2(3));</cfscript>"));
    }

    @Test
    void keptComponentAndClosureWriteIntoTheRequestThatCallsThem() throws Exception {
        // Horn's blow writes its argument inside braces, then returns double the argument.
        pages.write("Horn.cfc", "<cfcomponent><cffunction name=\"blow\" output=\"true\"><cfargument name=\"n\"><cfoutput>{horn #arguments.n#}</cfoutput>"
                + "<cfreturn n * 2></cffunction></cfcomponent>");
        // The page that the nested cfhttp request below fetches; it calls the closure kept in
        // SERVER.
        pages.write("callNo.cfm", "<cfoutput>#server.no(7)#</cfoutput>");
        // A component and two closures are kept in SERVER by one request, for later requests to
        // call.
        pages.run("<cfset server.horn = new Horn()><cfset server.say = function(x){ writeOutput(\"{say \" & x & \"}\"); return x; }>"
                + "<cfset server.no = function(x){ writeOutput(\"{No.\" & x & \"}\"); return \"\"; }>");
        // Each call's output lands in the calling request, just before the returned value: blow(3)
        // writes "{horn 3}" and returns 6, and say(4) writes "{say 4}" and returns 4.
        assertEquals("B[{horn 3}6][{say 4}4]", pages.run("<cfoutput>B[#server.horn.blow(3)#][#server.say(4)#]</cfoutput>"));
        // a second request calls the kept closure while this connection's request runs
        assertEquals("slow-start|slow-end {No.7}", pages.run("slow-start|<cfhttp url=\"" + pages.server.uri("/callNo.cfm")
                + "\"></cfhttp>slow-end <cfoutput>#cfhttp.fileContent#</cfoutput>"));
    }

    @Test
    void closureMadeInAnIncludedPageWritesWhereItsCallerWrites() throws Exception {
        // partShout is made in an included page and writes through writeOutput.
        pages.write("part_s.cfm", "<cfscript>partShout = function(w){ writeOutput(\"<pc:\" & w & \">\"); };</cfscript>");
        // A custom tag that, at its end, copies its body's output into the caller's `got` and then
        // clears it.
        pages.write("wrap.cfm", "<cfif thisTag.executionMode eq \"end\"><cfset caller.got = thisTag.generatedContent><cfset thisTag.generatedContent = \"\"></cfif>");
        // Inside quiet(), output="false" drops "<pc:q>". At page level "<pc:d>" is written. Inside
        // cf_wrap, "<pc:t>" goes to the tag's generated content, so it appears only through `got`,
        // after the "|".
        assertEquals("Q[done]<pc:d>|<pc:t>", pages.run("<cfinclude template=\"part_s.cfm\"><cfscript>function quiet() output=false { partShout(\"q\"); return \"done\"; }"
                + " writeOutput(\"Q[\" & quiet() & \"]\"); partShout(\"d\");</cfscript><cf_wrap><cfset partShout(\"t\")></cf_wrap><cfoutput>|#got#</cfoutput>"));
    }

    @Test
    void unqualifiedCallsAndClosuresOfAComponentSetItsThis() throws Exception {
        // init calls setColor and bump without `this.`, and they still act on the new component:
        // color is amber and watts is 40 + 20 = 60. painter's closure sets `this.color` on the
        // same component.
        pages.write("Lamp.cfc", "component { function init(c) { setColor(c); variables.watts = 40; bump(); return this; } function setColor(c) { this.color = c; }"
                + " function bump() { variables.watts = variables.watts + 20; } function report() { return this.color & \"/\" & variables.watts; }"
                + " function painter() { return function(c) { this.color = c; return this.color; }; } }");
        // Results: "amber/60", then the painted "teal", then "teal/60", and l.color reads "teal"
        // from outside.
        assertEquals("amber/60,teal,teal/60,teal", pages.run("<cfscript>l = new Lamp(\"amber\"); writeOutput(l.report());"
                + " writeOutput(\",\" & l.painter()(\"teal\") & \",\" & l.report() & \",\" & l.color);</cfscript>"));
    }

    @Test
    void elvisInAFunctionReadsItsScopesAndFindsItsClass() throws Exception {
        // `?:` gives the right side when the left is missing: pick(a) is ochre, and pick(b) is
        // grey.
        pages.write("lib_el.cfm", "<cfscript>function pick(s) { return s.colour ?: \"grey\"; }</cfscript>");
        pages.write("Elv.cfc", "component { function e2(p) { return arguments.p ?: \"none\"; } }");
        // argEl("teal") is teal and argEl() is dflt; locEl reads its var q through `local`. m
        // holds the method e2 apart from its component, and still reads its own arguments: m("P")
        // is P and m() is none.
        assertEquals("ochre,grey|teal,dflt,vq|Pnone", pages.run("<cfinclude template=\"lib_el.cfm\"><cfscript>a = {colour: \"ochre\"}; b = {};"
                + " function argEl(c) { return arguments[\"c\"] ?: \"dflt\"; } function locEl() { var q = \"vq\"; return local.q ?: \"dflt\"; }"
                + " m = new Elv().e2; writeOutput(pick(a) & \",\" & pick(b) & \"|\" & argEl(\"teal\") & \",\" & argEl() & \",\" & locEl() & \"|\" & m(\"P\") & m());</cfscript>"));
    }

    @Test
    void eachApplicationHasItsOwnScope() throws Exception {
        // The application scope is chosen by the cfapplication name: Vineyard does not see
        // Orchard's crop, while a later Orchard request still does.
        assertEquals("A:apples", pages.run("<cfapplication name=\"Orchard\"><cfset application.crop = \"apples\"><cfoutput>A:#application.crop#</cfoutput>"));
        assertEquals("B:none-yet", pages.run("<cfapplication name=\"Vineyard\"><cfset application.crop = application.crop ?: \"none-yet\"><cfoutput>B:#application.crop#</cfoutput>"));
        assertEquals("C:apples", pages.run("<cfapplication name=\"Orchard\"><cfoutput>C:#application.crop#</cfoutput>"));
    }

    @Test
    void outputTrueFunctionReadsHashExpressions() throws Exception {
        // In an output="true" function, body text is written with its #...# expressions evaluated,
        // without a cfoutput tag.
        pages.write("Loud.cfc", "<cfcomponent><cffunction name=\"loud\" output=\"true\"><cfargument name=\"n\">CLOUD-#arguments.n#</cffunction></cfcomponent>");
        // The page's function reads `v` from the page's VARIABLES. The space between the two cfset
        // tags is written too: "LOUD-5-pear CLOUD-6".
        assertEquals("LOUD-5-pear CLOUD-6", pages.run("<cfset v = \"pear\"><cffunction name=\"loud\" output=\"true\"><cfargument name=\"n\">LOUD-#arguments.n#-#v#</cffunction>"
                + "<cfset loud(5)> <cfset new Loud().loud(6)>"));
    }

    @Test
    void outputFalseWritesNothingOfItsOwn() throws Exception {
        // With output="false", neither the component's body text nor the function's body text is
        // written.
        pages.write("Quiet.cfc", "<cfcomponent output=\"false\">HIDDEN<cffunction name=\"g\" output=\"false\">ALSO-HIDDEN<cfreturn 2></cffunction></cfcomponent>");
        // f returns 1 and writes nothing, h writes "SHOWN", and Quiet's g returns 2: "1SHOWN2".
        assertEquals("1SHOWN2", pages.run("<cffunction name=\"f\" output=\"false\">SHOULD-NOT-SHOW<cfreturn 1></cffunction>"
                + "<cffunction name=\"h\" output=\"true\">SHOWN</cffunction><cfoutput>#f()##h()##new Quiet().g()#</cfoutput>"));
    }
}
