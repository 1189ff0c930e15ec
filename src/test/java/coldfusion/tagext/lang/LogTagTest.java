package coldfusion.tagext.lang;

import coldfusion.log.LogService;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.TagPage;
import coldfusion.tagext.validation.IllegalAttributeValueException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * cflog run from a page: lines in the logs directory the logging service writes to.
 */
class LogTagTest {
    static Path logs;

    @BeforeAll
    static void logService() throws Exception {
        logs = Files.createTempDirectory("cflog").resolve("logs");
        LogService service = new LogService(null, logs.toString());
        service.start();
        ServiceFactory.setLoggingService(service);
    }

    static String lastLine(String file) throws Exception {
        List<String> lines = Files.readAllLines(logs.resolve(file), StandardCharsets.UTF_8);
        return lines.get(lines.size() - 1);
    }

    @Test
    void writesToTheApplicationLogOrANamedLog() throws Throwable {
        TagPage.run("ShopApp", p -> p.tag(LogTag.class, t -> {
            t.setText("order \"42\" paid");
            t.setType(Cast._String(CfJspPage._validateTagAttrValue("cflog", "type", "Warning", null)));
        }, LogTag.class));
        String line = lastLine("application.log");
        assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d WARNING \\[.*\\] SHOPAPP: order \"\"42\"\" paid"), line);

        TagPage.run("ShopApp", p -> p.tag(LogTag.class, t -> {
            t.setText("audit entry");
            t.setFile("audit");
            t.setApplication(false);
        }, LogTag.class));
        line = lastLine("audit.log");
        assertTrue(line.matches(".* INFORMATION \\[.*\\] audit entry"), line);

        TagPage.run(null, p -> p.tag(LogTag.class, t -> t.setText("no application"), LogTag.class));
        assertTrue(lastLine("application.log").endsWith("no application"), lastLine("application.log"));
    }

    @Test
    void anInvalidTypeIsRefused() throws Throwable {
        // a compiled page checks the attribute's value before it calls the setter
        IllegalAttributeValueException e = assertThrows(IllegalAttributeValueException.class, () -> TagPage.run(null,
                p -> p.tag(LogTag.class, t -> t.setType(Cast._String(CfJspPage._validateTagAttrValue("cflog", "type", "notice", null))), LogTag.class)));
        assertEquals("Attribute type of tag cflog has an invalid value. The value notice does not match the pattern.", e.getMessage());
    }
}
