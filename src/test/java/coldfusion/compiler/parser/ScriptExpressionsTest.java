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

    @Test
    void callsOnWhatAnExpressionGives() throws Exception {
        assertEquals("8,5,10,12,14,in!,yU|6", pages.run("<cfscript>function twice(n) { return n * 2; } function pick() { return twice; }"
                + " function ops() { return {up: function(s) { return s & \"U\"; }}; } s = {dbl: twice}; arr = [twice];"
                + " function f() { var r = (function(a) { return a & \"!\"; })(\"in\"); return r; }"
                + " writeOutput((function(x) { return x * 2; })(4) & \",\" & ((x) => x + 1)(4) & \",\" & pick()(5) & \",\" & s[\"dbl\"](6)"
                + " & \",\" & arr[1](7) & \",\" & f() & \",\" & ops()[\"up\"](\"y\"));</cfscript><cfoutput>|#pick()(3)#</cfoutput>"));
    }
}
