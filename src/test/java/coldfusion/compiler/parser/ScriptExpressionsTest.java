/*
 * Runs cfscript pages through one TagPage opened before all tests and closed after, and compares
 * the text each page writes. Errors come back as "500 " followed by the message, which several
 * assertions match exactly or by prefix. pages.write places component files that the pages then
 * create by name.
 */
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


    @Test
    void elvisAndSafeNavigation() throws Exception {
        // a is set, so it gives "set"; nope is undefined, giving "d"; s.k is "v" and s.none gives
        // "d2"; t took 7. After the bar, s?.k is "v", while u?.k and u?.greet() on the undefined u
        // fall to "n1" and "nocall", and s?.x?.y stops at the missing x. orFive(7) is 7 and
        // orFive() gives 5, written together as "75".
        assertEquals("set,d,v,d2,7|v,n1,n2,nocall|75", pages.run("<cfscript>a = \"set\"; s = {k: \"v\"}; t = nope ?: 7;"
                + " writeOutput((a ?: \"d\") & \",\" & (nope ?: \"d\") & \",\" & (s.k ?: \"d\") & \",\" & (s.none ?: \"d2\") & \",\" & t);"
                + " writeOutput(\"|\" & s?.k & \",\" & (u?.k ?: \"n1\") & \",\" & (s?.x?.y ?: \"n2\") & \",\" & (u?.greet() ?: \"nocall\"));"
                + " function orFive(x) { return x ?: 5; } writeOutput(\"|\" & orFive(7) & orFive());</cfscript>"));
    }

    @Test
    void callsOnWhatAnExpressionGives() throws Exception {
        // Each call target is an expression: an immediately invoked function (4*2=8), an arrow
        // (4+1=5), the function pick returns (5*2=10), a struct member (12), an array element
        // (14), an inner call in f ("in!") and a member of the struct ops returns ("yU");
        // pick()(3) inside cfoutput gives 6.
        assertEquals("8,5,10,12,14,in!,yU|6", pages.run("<cfscript>function twice(n) { return n * 2; } function pick() { return twice; }"
                + " function ops() { return {up: function(s) { return s & \"U\"; }}; } s = {dbl: twice}; arr = [twice];"
                + " function f() { var r = (function(a) { return a & \"!\"; })(\"in\"); return r; }"
                + " writeOutput((function(x) { return x * 2; })(4) & \",\" & ((x) => x + 1)(4) & \",\" & pick()(5) & \",\" & s[\"dbl\"](6)"
                + " & \",\" & arr[1](7) & \",\" & f() & \",\" & ops()[\"up\"](\"y\"));</cfscript><cfoutput>|#pick()(3)#</cfoutput>"));
        // an immediately invoked function given another one's result calls its own function
        assertEquals("6", pages.run("<cfscript>writeOutput((function(x) { return x * 2; })((function() { return 3; })()));</cfscript>"));
    }

    @Test
    void destructuringSpreadAndSlices() throws Exception {
        // arr[2:3] holds 2 elements, starting with 20; arr[::2] steps by two, so its second
        // element is 30; arr[:2][2] is 20. Then x=10 and y=20; a=1, b is renamed to bee=2, z takes
        // its default 9, and more keeps c=3. sum(...arr) is 60 and sum(1, ...[2,3]) is 6. t copies
        // s and adds d, giving "14", and lits builds [1,5,6,7], giving "467".
        assertEquals("2,20,30,20|1020,129,3|60,6,14,467", pages.run("<cfscript>arr = [10, 20, 30]; s = {a: 1, b: 2, c: 3};"
                + " writeOutput(arrayLen(arr[2:3]) & \",\" & arr[2:3][1] & \",\" & arr[::2][2] & \",\" & arr[:2][2]);"
                + " [x, y] = arr; {a, b: bee, z = 9, ...more} = s; writeOutput(\"|\" & x & y & \",\" & a & bee & z & \",\" & more.c);"
                + " function sum(p, q, r) { return p + q + r; } t = {...s, d: 4};"
                + " function lits() { var inner = [5, 6]; var all = [1, ...inner, 7]; return arrayLen(all) & all[3] & all[4]; }"
                + " writeOutput(\"|\" & sum(...arr) & \",\" & sum(1, ...[2, 3]) & \",\" & t.a & t.d & \",\" & lits());</cfscript>"));
        // an array literal counts its spread elements in a local of a function: a page's own code is refused
        String refused = pages.run("<cfscript>inner = [5];\nall = [1, ...inner];</cfscript>");
        // The same spread written at page level is refused, with the position of inner.
        assertTrue(refused.startsWith("500 inner on line 2 at column 14 is not supported."), refused);
    }

    @Test
    void declaredDestructuring() throws Exception {
        // var [u, v] in f stays local, so variables.u is missing and "local" is written. In g, n
        // takes its default 2, so it returns 1+2+4+5-9 = 3, and 3 plus 6 is 9; at page level u+v
        // and a+b are both 3.
        assertEquals("15,local,3,3,9", pages.run("<cfscript>function f() { var [u, v] = [7, 8]; return u + v; }"
                + " function g() { final [m, n = 2] = [1]; final {c, d} = {c: 4, d: 5}; return m + n + c + d - 9; }"
                + " writeOutput(f() & \",\" & (variables.u ?: \"local\")); var {u, v} = {u: 1, v: 2}; final [a, b] = [1, 2];"
                + " writeOutput(\",\" & (u + v) & \",\" & (a + b) & \",\" & (g() + 6));</cfscript>"));
        // An element of a final destructuring cannot be reassigned, and the message gives its name
        // upper-cased.
        assertEquals("500 A is final or read-only and cannot be assigned.", pages.run("<cfscript>final [a, b] = [1, 2]; a = 9;</cfscript>"));
    }

    @Test
    void spreadOfOneValue() throws Exception {
        // Spreading one value that is not an array passes it as the first argument, leaving b and
        // c at 0.
        assertEquals("5,5", pages.run("<cfscript>function sum3(a, b=0, c=0) { return a + b + c; }"
                + " writeOutput(sum3(...5) & \",\" & sum3(...(2+3)));</cfscript>"));
    }

    @Test
    void staticMembersAndFinal() throws Exception {
        // count starts at 0 and step is 2; make adds step to count, and bump adds 10 before adding
        // its final local k.
        pages.write("Counter.cfc", "component { static { count = 0; names = [\"a\", \"b\"]; } static step = 2;"
                + " static function make() { static.count += static.step; return new Counter(); }"
                + " function bump() { static.count = static.count + 10; final var k = 5; return static.count + k; }"
                + " function current() { return static.count; } function names() { return arrayLen(static.names); } final function fixed() { return \"fixed\"; } }");
        pages.write("Sealed.cfc", "final component { }");
        pages.write("Opened.cfc", "component extends=\"Sealed\" { }");
        // make runs once through the component and once through the instance, so count is 4. bump
        // raises it to 14 and adds 5, giving 19, and names holds 2 elements.
        assertEquals("4,4,19,2,fixed,7", pages.run("<cfscript>c = Counter::make(); c.make();"
                + " final variables.pv = 7; writeOutput(Counter::count & \",\" & c.current() & \",\" & c.bump() & \",\" & c.names()"
                + " & \",\" & c.fixed() & \",\" & pv);</cfscript>"));
        // Opened extends the final component Sealed, so creating it fails.
        assertEquals("500 The component Opened cannot extend the final component Sealed.", pages.run("<cfscript>new Opened();</cfscript>"));
    }

    @Test
    void finalVariableRefusesAnotherAssignment() throws Exception {
        pages.write("Rated.cfc", "component { final variables.rate = 5; function raise() { rate = 6; } }");
        // Assigning by dotted name, by bracket name, with ++, to a final local, and from a
        // component method are each refused with the same message.
        for (String code : new String[] {"final variables.rate = 5; rate = 6;", "final variables[\"rate\"] = 5; rate = 6;", "final rate = 5; rate++;",
                "function f() { final var rate = 5; rate = 6; } f();", "new Rated().raise();"}) {
            assertEquals("500 RATE is final or read-only and cannot be assigned.", pages.run("<cfscript>" + code + "</cfscript>"), code);
        }
    }
}
