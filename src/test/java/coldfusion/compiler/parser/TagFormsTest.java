/*
 * Runs pages that use tags through one TagPage and checks what they write or their "500 " error
 * text. The tests cover attributes evaluated at run time against constants checked at translation,
 * cfparam and tags written as script statements. They also cover function literals as argument
 * defaults, custom tags, cfmodule, cfimport, a configured custom tag path and an edition check on
 * cfimport. Tests that change global services restore them in finally blocks.
 */
package coldfusion.compiler.parser;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.TagPage;

import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tag forms in pages the web application serves: attribute values, cfparam, custom tags, cfmodule,
 * cfimport and the tags written as script statements.
 */
class TagFormsTest {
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
    void quotedExpressionAttributeIsAnExpression() throws Exception {
        pages.write("answer.cfm", "<cfoutput>42</cfoutput>");
        // The page requests answer.cfm from the same server, with url and timeout given as #...#
        // expressions, and writes the body it got.
        assertEquals("42", pages.run("<cfset t = 5><cfset u = \"" + pages.server.uri("/answer.cfm")
                + "\"><cfhttp url=\"#u#\" timeout=\"#t#\" result=\"r\"><cfoutput>#r.fileContent#</cfoutput>"));
        // A type given as an expression is only checked when the tag runs, so the refusal carries
        // the value but no line.
        String refused = pages.run("<cfset lvl = \"verbose\"><cflog type=\"#lvl#\" text=\"x\">logged");
        assertTrue(refused.startsWith("500 Attribute type of tag cflog has an invalid value. The value verbose"), refused);
    }

    @Test
    void constantAttributeIsCheckedAtTranslation() throws Exception {
        String refused = pages.run("<cfset x = 1>\n<cflog type=\"verbose\" text=\"x\">logged");
        assertTrue(refused.startsWith("500 Invalid attribute of tag cflog on line 2 at column 2: Attribute type of tag cflog has an invalid value."),
                refused);
    }

    @Test
    void paramSetsADefaultOrNamesTheMissingVariableAndChecksTheType() throws Exception {
        // color takes its default; size keeps "big" because it is already set; request.level
        // defaults to 3 and passes the numeric check; the script form sets n to 5.
        assertEquals("red,big,3,5", pages.run("<cfparam name=\"color\" default=\"red\"><cfset size = \"big\"><cfparam name=\"size\" default=\"small\">"
                + "<cfparam name=\"request.level\" default=\"3\" type=\"numeric\"><cfscript>param name=\"n\" default=5;</cfscript>"
                + "<cfoutput>#color#,#size#,#request.level#,#n#</cfoutput>"));
        assertEquals("500 The required parameter request.none was not provided.", pages.run("<cfparam name=\"request.none\">"));
        assertEquals("500 The value abc is not of type numeric.", pages.run("<cfset n = \"abc\"><cfparam name=\"n\" type=\"numeric\">"));
    }

    @Test
    void tagsWrittenAsScriptStatements() throws Exception {
        pages.write("part.cfm", "<cfoutput>[part]</cfoutput>");
        assertEquals("[part]done", pages.run("<cfscript>include \"part.cfm\"; cflog(text=\"call form\", file=\"script\");"
                + " writeLog(text=\"function form\", file=\"script\"); log text=\"statement form\" file=\"script\"; writeOutput(\"done\");"
                + " abort; writeOutput(\"not written\");</cfscript>"));
        // The three log calls must be the last three lines of logs/script.log under the server
        // root, in call order; abort stops the page before "not written".
        List<String> log = Files.readAllLines(pages.server.getServerRoot().toPath().resolve("logs/script.log"), StandardCharsets.UTF_8);
        assertTrue(log.get(log.size() - 3).endsWith("] call form") && log.get(log.size() - 2).endsWith("] function form")
                && log.get(log.size() - 1).endsWith("] statement form"), log.toString());
        // throw in script is the cfthrow tag
        assertEquals("boom/shop;plain;", pages.run("<cfscript>try { throw(message=\"boom\", type=\"shop\"); } catch (shop e) { writeOutput(e.message & \"/\" & e.type & \";\"); }"
                + " try { throw \"plain\"; } catch (any e) { writeOutput(e.message & \";\"); }</cfscript>"));
    }

    @Test
    void functionAsArgumentDefault() throws Exception {
        // g's defaults are a function literal and an arrow given as #...# expressions; f's script
        // default triples 2 into 6.
        assertEquals("a!b?,6", pages.run("<cffunction name=\"g\"><cfargument name=\"cb\" default=\"#function(x) { return x & '!'; }#\">"
                + "<cfargument name=\"l\" default=\"#(y) => y & '?'#\"><cfreturn cb(\"a\") & l(\"b\")></cffunction>"
                + "<cfscript>function f(cb = function(x) { return x * 3; }) { return cb(2); }</cfscript><cfoutput>#g()#,#f()#</cfoutput>"));
    }

    @Test
    void customTagsModulesAndImportedTags() throws Exception {
        // greet writes its execution mode and name, and the body when there is an end tag. It sets
        // greeted in the caller, and in its end pass wraps the generated content in angle
        // brackets.
        String greet = "<cfoutput>[#thisTag.executionMode#:#attributes.name#<cfif thisTag.hasEndTag>(#thisTag.generatedContent#)</cfif>]</cfoutput>"
                + "<cfset caller.greeted = attributes.name><cfif thisTag.executionMode EQ \"end\">"
                + "<cfset thisTag.generatedContent = \"<\" & thisTag.generatedContent & \">\"></cfif>";
        pages.write("greet.cfm", greet);
        pages.write("tags/greet.cfm", greet);
        Path paths = Files.createTempDirectory("customtags");
        Files.writeString(paths.resolve("far.cfm"), "<cfoutput>far #attributes.n#</cfoutput>");
        // Mapping "/far" to a temporary folder makes far.cfm reachable as cf_far; removing it in
        // finally keeps the change out of other tests.
        Map customTagPaths = ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getCustomtags();
        customTagPaths.put("/far", paths.toString());
        try {
            // cf_greet without an end tag runs once, in start mode, and sets greeted. cfmodule and
            // the imported my:greet run the same file. The paired cf_greet runs start with empty
            // content, then end with "body", which it turns into "<body>".
            assertEquals("[start:Ada],Ada|[start:Bob]|[start:Cy]|[start:Di()][end:Di(body)]<body>|far 1", pages.run("<cf_greet name=\"Ada\">"
                    + "<cfoutput>,#greeted#</cfoutput>|<cfmodule template=\"greet.cfm\" name=\"Bob\">|<cfimport prefix=\"my\" taglib=\"tags\">"
                    + "<my:greet name=\"Cy\">|<cf_greet name=\"Di\">body</cf_greet>|<cf_far n=\"1\">"));
        } finally {
            customTagPaths.remove("/far");
        }
        String missing = pages.run("<cf_nowhere>");
        // A custom tag with no file is refused with a message that names the file it looked for.
        assertTrue(missing.startsWith("500 ") && missing.contains("nowhere.cfm"), missing);

        // cfimport of a folder needs an edition that has it
        LicenseService had = ServiceFactory.getLicenseService();
        // The proxy answers every boolean method with true only for isStandard, and other methods
        // with null, so the runtime sees a Standard edition.
        ServiceFactory.setLicenseService((LicenseService) Proxy.newProxyInstance(LicenseService.class.getClassLoader(),
                new Class[] { LicenseService.class }, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.valueOf(m.getName().equals("isStandard")) : null));
        try {
            assertEquals("500 CFIMPORT of tag libraries is not available in the Standard edition.",
                    pages.run("<cfimport prefix=\"my\" taglib=\"tags\"><my:greet name=\"Ed\">"));
        } finally {
            ServiceFactory.setLicenseService(had);
        }
    }
}
