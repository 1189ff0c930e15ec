package coldfusion.compiler.parser;

import coldfusion.tagext.net.TagPage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Script expressions in pages the web application serves: ?: and ?., static and final, destructuring,
 * spread and slices, and calls on what an expression gives.
 */
class ScriptExpressionsTest {
    static TagPage pages;

    @BeforeAll
    static void start() throws Exception {
        pages = new TagPage();
    }

    @AfterAll
    static void stop() throws Exception {
        pages.close();
    }

    /** Writes a file of the web root (a component the pages use). */
    static void write(String name, String text) throws Exception {
        Files.write(pages.web.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void elvisAndSafeNavigation() throws Exception {
        assertEquals("set,d,v,d2,7|v,n1,n2,nocall", pages.run("<cfscript>a = \"set\"; s = {k: \"v\"}; t = nope ?: 7;"
                + " writeOutput((a ?: \"d\") & \",\" & (nope ?: \"d\") & \",\" & (s.k ?: \"d\") & \",\" & (s.none ?: \"d2\") & \",\" & t);"
                + " writeOutput(\"|\" & s?.k & \",\" & (u?.k ?: \"n1\") & \",\" & (s?.x?.y ?: \"n2\") & \",\" & (u?.greet() ?: \"nocall\"));"
                + "</cfscript>"));
    }
}
