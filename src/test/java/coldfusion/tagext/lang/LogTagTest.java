package coldfusion.tagext.lang;

import coldfusion.runtime.CfJspPage;
import coldfusion.tagext.net.TagPage;
import coldfusion.tagext.validation.IllegalAttributeValueException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * cflog in pages the web application serves: lines in the logs directory of its server root.
 */
class LogTagTest {
    static TagPage pages;

    @BeforeAll
    static void start() throws Exception {
        pages = new TagPage();
    }

    @AfterAll
    static void stop() throws Exception {
        pages.close();
    }

    static String lastLine(String file) throws Exception {
        List<String> lines = Files.readAllLines(pages.server.getServerRoot().toPath().resolve("logs").resolve(file), StandardCharsets.UTF_8);
        return lines.get(lines.size() - 1);
    }

    @Test
    void writesToTheApplicationLogOrANamedLog() throws Throwable {
        assertEquals("done", pages.run("<cflog text='order \"42\" paid' type=\"Warning\"><cflog text=\"audit entry\" file=\"audit\" application=\"no\">done"));
        String line = lastLine("application.log");
        assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d WARNING \\[.*\\] order \"\"42\"\" paid"), line);
        line = lastLine("audit.log");
        assertTrue(line.matches(".* INFORMATION \\[.*\\] audit entry"), line);

        // pages run in no application yet: the application's name is shown on a request of one, driven by hand
        TagPage.inRequest("ShopApp", () -> {
            LogTag tag = new LogTag();
            tag.setText("paid");
            tag.doStartTag();
        });
        line = lastLine("application.log");
        assertTrue(line.endsWith("] SHOPAPP: paid"), line);
    }

    @Test
    void anInvalidTypeIsRefused() {
        // the check a compiled page makes before it calls the setter (TagFormsTest requests it through pages)
        IllegalAttributeValueException e = assertThrows(IllegalAttributeValueException.class,
                () -> CfJspPage._validateTagAttrValue("cflog", "type", "notice", null));
        assertEquals("Attribute type of tag cflog has an invalid value. The value notice does not match the pattern.", e.getMessage());
    }
}
