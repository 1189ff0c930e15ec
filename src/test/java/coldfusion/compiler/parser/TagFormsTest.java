package coldfusion.compiler.parser;

import coldfusion.tagext.net.TagPage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

    /** Writes a file of the web root (a template the pages use). */
    static void write(String name, String text) throws Exception {
        Files.createDirectories(pages.web.resolve(name).getParent());
        Files.write(pages.web.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void quotedExpressionAttributeIsAnExpression() throws Exception {
        write("answer.cfm", "<cfoutput>42</cfoutput>");
        assertEquals("42", pages.run("<cfset t = 5><cfset u = \"" + pages.server.uri("/answer.cfm")
                + "\"><cfhttp url=\"#u#\" timeout=\"#t#\" result=\"r\"><cfoutput>#r.fileContent#</cfoutput>"));
        String refused = pages.run("<cfset lvl = \"verbose\"><cflog type=\"#lvl#\" text=\"x\">logged");
        assertTrue(refused.startsWith("500 Attribute type of tag cflog has an invalid value. The value verbose"), refused);
    }

    @Test
    void constantAttributeIsCheckedAtTranslation() throws Exception {
        String refused = pages.run("<cfset x = 1>\n<cflog type=\"verbose\" text=\"x\">logged");
        assertTrue(refused.startsWith("500 Invalid attribute of tag cflog on line 2 at column 2: Attribute type of tag cflog has an invalid value."),
                refused);
    }
}
