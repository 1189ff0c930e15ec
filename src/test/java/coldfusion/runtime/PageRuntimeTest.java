/*
 * Compiles and runs CFML pages of each test's own in-process, without a server, and checks scopes,
 * arrays and structs, operators, whitespace, functions, components and cflog. Before all tests,
 * webRoot writes a temporary web root and puts a proxy RuntimeService into both ServiceFactory and
 * the private static field of TemplateProxyFactory, and restore puts both back after all tests.
 * `run` builds a fresh request context and VARIABLES scope for each page and returns what the page
 * wrote. The static `page` keeps the last page run, so a test can read its scopes after `run`
 * returns.
 */
package coldfusion.runtime;

import coldfusion.compiler.NeoTranslator;
import coldfusion.filter.FusionContext;
import coldfusion.log.LogService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.validation.CFTypeValidationException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.function.BiFunction;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The page runtime's jobs, each run by a CFML page of the test's own that the translator compiles
 * (TemplateClassLoader with NeoTranslator), in a web root of temporary files with the base component
 * and interface.
 */
class PageRuntimeTest {

    /**
     * The resolved path of the temporary root. The proxy's resolveTemplatePath and the servlet
     * context's getRealPath both resolve against it.
     */
    static Path root;
    static ServletContext servletContext;
    /**
     * Answered by the proxy's getWhitespace. Tests may set it, and unbind puts it back to FALSE
     * after each test.
     */
    static Boolean whitespace = Boolean.FALSE;
    /**
     * The page instance from the latest run or fails call, including one that threw.
     */
    static CfJspPage page;
    /**
     * The service ServiceFactory held before webRoot, put back in restore.
     */
    static RuntimeService serverRuntime;
    /**
     * The value of TemplateProxyFactory's static runtime field before webRoot, put back in
     * restore.
     */
    static Object factoryHad;
    /**
     * Numbers the pages written by `fails`, so each failing page gets its own file name:
     * failing1.cfm, failing2.cfm and so on.
     */
    static int failing;

    /** The SERVER scope of the runtime service below, which pages share. */
    static final Scope serverScope = new ProtectedScope();

    /** The runtime settings: the component factory (it keeps the first it sees) has them while the test runs; then they hand on. */
    static final RuntimeService runtime = (RuntimeService) Proxy.newProxyInstance(RuntimeService.class.getClassLoader(),
            new Class[]{RuntimeService.class}, (p, m, a) -> {
                // While the tests run, ServiceFactory holds this proxy itself, so the switch below
                // answers. After restore, a call to the proxy goes on to the service
                // ServiceFactory holds then.
                RuntimeService now = ServiceFactory.getRuntimeService();
                if (now != null && now != p) {
                    try {
                        return m.invoke(now, a);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper, so the caller sees the service's own
                        // exception.
                        throw e.getTargetException();
                    }
                }
                switch (m.getName()) {
                    case "resolveTemplatePath":
                        // Template paths are taken relative to the temporary root. A file that
                        // does not exist gives null.
                        File f = new File(root.toFile(), (String) a[0]);
                        return f.exists() ? f : null;
                    case "getWhitespace": return whitespace;
                    case "getMappings": return new HashMap();
                    case "getServerScope": return serverScope;
                    // Every other boolean setting is false except isCFCTypeCheckEnabled, which is
                    // true. That is why a bad argument to a typed component setter fails below.
                    // Methods of any other return type get null.
                    default: return m.getReturnType() == boolean.class ? Boolean.valueOf(m.getName().equals("isCFCTypeCheckEnabled")) : null;
                }
            });

    /**
     * TemplateProxyFactory's private static field `runtime`, opened for reading and writing; since
     * it is static, get and set take null.
     */
    static Field factoryField() throws Exception {
        Field f = TemplateProxyFactory.class.getDeclaredField("runtime");
        f.setAccessible(true);
        return f;
    }

    /**
     * Builds a proxy whose answers come from a function of the method name and arguments. A null
     * answer for a boolean method becomes FALSE, because a proxy cannot return null for a
     * primitive result.
     */
    static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
            Object r = answer.apply(m.getName(), a);
            return r == null && m.getReturnType() == boolean.class ? Boolean.FALSE : r;
        }));
    }

    @BeforeAll
    static void webRoot() throws Exception {
        // toRealPath resolves the temporary directory to its real path, so the paths compared
        // later are already resolved.
        root = Files.createTempDirectory("cfroot").toRealPath();
        Files.createDirectories(root.resolve("WEB-INF/cftags"));
        // An empty base component and a minimal base interface under WEB-INF/cftags.
        Files.createFile(root.resolve("WEB-INF/cftags/component.cfc"));
        Files.writeString(root.resolve("WEB-INF/cftags/interface.cfc"), "interface { }");
        // Greeter declares greet. Person implements it, with generated accessors, a level property
        // validated as an integer from 1 to 10, a public `kind` and a private `created`. Employee
        // extends Person and extends greet. Mute implements Greeter without defining greet.
        Files.writeString(root.resolve("Greeter.cfc"), "interface { function greet(); }");
        Files.writeString(root.resolve("Person.cfc"), "component accessors=true implements=\"Greeter\" { property string name;"
                + " property numeric age; property name=\"level\" validate=\"integer\" validateParams=\"{min=1, max=10}\";"
                + " this.kind = \"person\"; variables.created = true; function greet() { return \"Hi \" & variables.name; } }");
        Files.writeString(root.resolve("Employee.cfc"), "component extends=\"Person\" { function greet() { return super.greet() & \" at work\"; } }");
        Files.writeString(root.resolve("Mute.cfc"), "component implements=\"Greeter\" { }");
        // getRealPath joins the root and the virtual path, for example "/a.cfm" becomes root +
        // "/a.cfm".
        servletContext = proxy(ServletContext.class, (m, a) -> m.equals("getRealPath") ? root + (String) a[0] : null);
        serverRuntime = ServiceFactory.getRuntimeService();
        // Both places that look up the runtime service are set before any page compiles or runs.
        ServiceFactory.setRuntimeService(runtime);
        // The field's value is saved before it is overwritten.
        factoryHad = factoryField().get(null);
        factoryField().set(null, runtime);
        TemplateClassLoader.setTranslator(NeoTranslator::translate);
    }

    /** Runs a page (its text written first, unless null) as a request does: a page context on the response, a new VARIABLES scope. */
    static String run(String name, String text) throws Throwable {
        // With null text the page file already in the root runs unchanged.
        if (text != null) {
            Files.writeString(root.resolve(name), text);
        }
        StringWriter response = new StringWriter();
        FusionContext context = new FusionContext();
        // The context is bound to this thread before the page context is built on it; unbind
        // clears it after each test.
        FusionContext.setCurrent(context);
        NeoPageContext requestContext = new NeoPageContext(servletContext, null, null, context);
        // The response proxy hands out a writer into `response`. Every other response method
        // answers null, or false for a boolean.
        requestContext.initialize(null, null, proxy(HttpServletResponse.class,
                (m, a) -> m.equals("getWriter") ? new PrintWriter(response) : null), null, false, 0, true);
        context.pageContext = requestContext;
        // A new VariableScope each time, so page variables never carry from one run to the next.
        page = TemplateClassLoader.newInstance(servletContext, root.resolve(name).toString(), new VariableScope());
        page.initialize(requestContext, null);
        // The page's functions are registered before its body runs.
        page.registerUDFs();
        page.invoke(context);
        // Flushes the page's output into `response` before the text is read.
        page.pageContext.getOut().flush();
        return response.toString();
    }

    /** The error a page of the given text raises. */
    static <T extends Throwable> T fails(Class<T> type, String text) {
        // `failing` is raised before it is used, so the first failing page is failing1.cfm.
        return assertThrows(type, () -> run("failing" + ++failing + ".cfm", text));
    }

    @AfterAll
    static void restore() throws Exception {
        // Puts back the runtime service and the factory field saved in webRoot, and clears the
        // translator.
        ServiceFactory.setRuntimeService(serverRuntime);
        factoryField().set(null, factoryHad);
        TemplateClassLoader.setTranslator(null);
    }

    @AfterEach
    void unbind() {
        // Unbinds the request context and resets the whitespace setting, so neither leaks into the
        // next test.
        FusionContext.setCurrent(null);
        whitespace = Boolean.FALSE;
    }

    @Test
    void variablesAndScopes() throws Throwable {
        // `p["first"]["second"]` creates the nested structs on assignment. Keys ignore case on
        // reading, so `variables.Y`, `application.A` and `p["First"]["SECOND"]` all resolve.
        assertEquals("one,2,req,app,srv,deep,deep", run("scopes.cfm", "<cfset x = \"one\"><cfset variables.y = 2><cfset request.r = \"req\">"
                + "<cfset application.a = \"app\"><cfset server.s = \"srv\"><cfset p[\"first\"][\"second\"] = \"deep\">"
                + "<cfoutput>#x#,#variables.Y#,#request.r#,#application.A#,#server.s#,#p.FIRST.second#,#p[\"First\"][\"SECOND\"]#</cfoutput>"));
        // The page path is the absolute path of the file in the root.
        assertEquals(root.resolve("scopes.cfm").toString(), page.getPagePath());
        // The message names the variable in upper case.
        assertEquals("Variable NOPE is undefined.", fails(UndefinedVariableException.class, "<cfoutput>#nope#</cfoutput>").getMessage());
        fails(UndefinedElementException.class, "<cfoutput>#request.nope#</cfoutput>");
        fails(UndefinedElementException.class, "<cfset p.first = 1><cfoutput>#p.first.nope#</cfoutput>");
        // another request: APPLICATION and SERVER stay, REQUEST and VARIABLES are new
        assertEquals("app,srv", run("next.cfm", "<cfoutput>#application.a#,#server.s#</cfoutput>"));
        // `page` is now next.cfm's page: its REQUEST has no R and its VARIABLES has no X.
        assertThrows(UndefinedElementException.class, () -> page._resolve("REQUEST", new String[]{"R"}));
        assertThrows(UndefinedVariableException.class, () -> page._get("X"));
    }

    @Test
    void arraysAndStructs() throws Throwable {
        // Results in order: ArrayLen(a) is 4, a[2] is b, a[-1] reads the last element d,
        // ArrayLen(m) is 2, ArrayLen(m[1]) is 0, m[2][2] is x, s.k.inner is 5. ArrayLen(s.list) is
        // 3, because the list was assigned before a[4] was set, so it holds a copy. a.size() is 4.
        assertEquals("4,b,d,2,0,x,5,3,4", run("arrays.cfm", "<cfset a = []><cfset a[1] = \"a\"><cfset a[3] = \"c\"><cfset a[2] = \"b\">"
                + "<cfset m = ArrayNew(2)><cfset m[2][2] = \"x\"><cfset s.k.inner = 5><cfset s[\"list\"] = a><cfset a[4] = \"d\">"
                + "<cfoutput>#ArrayLen(a)#,#a[2]#,#a[-1]#,#ArrayLen(m)#,#ArrayLen(m[1])#,#m[2][2]#,#s.k.inner#,#ArrayLen(s.list)#,#a.size()#</cfoutput>"));
        // Index 9 of two elements and index 0 both raise ArrayBoundException.
        fails(CfJspPage.ArrayBoundException.class, "<cfset a = [1, 2]><cfoutput>#a[9]#</cfoutput>");
        fails(CfJspPage.ArrayBoundException.class, "<cfset a = [1, 2]><cfoutput>#a[0]#</cfoutput>");
        // On a string, -5 raises InvalidArrayIndexException, while on a number any index raises
        // ArrayNotIndexableException.
        fails(InvalidArrayIndexException.class, "<cfset s = \"abc\"><cfoutput>#s[-5]#</cfoutput>");
        fails(ArrayNotIndexableException.class, "<cfset n = 5><cfoutput>#n[1]#</cfoutput>");
        // An unknown member function on a struct raises UnsupportedBaseTypeException.
        fails(CfJspPage.UnsupportedBaseTypeException.class, "<cfset s = {}><cfset x = s.noSuchFunction()>");
        // method names that are not strings: no CFML text gives them
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> page._invoke(new Struct(), (Object) 1, new Object[0]));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> page._invoke(new Array(1), (Object) 1.5, new Struct()));
        // For a cause with no message, the detail is a single space.
        assertEquals(" ", new CfJspPage.MemberFunctionInvocationException(new RuntimeException(), "len").getDetail());
    }

    @Test
    void operatorsAndConversions() throws Throwable {
        // numbers compare as numbers, text ignoring case
        assertEquals("true,true,true,true,3.5,1,3 apples,12.5,true", run("operators.cfm", "<cfoutput>#\"10\" GT \"9\"#,#\"abc\" EQ \"ABC\"#,"
                + "#\"yes\" EQ 1#,#\"apple\" LT \"Banana\"#,#7 / 2#,#7 mod 3#,#3 & \" apples\"#,#\" 12.5 \" + 0#,#\"Yes\" AND 1#</cfoutput>"));
        // Both a division and a mod by zero raise DivideByZeroException.
        fails(DivideByZeroException.class, "<cfoutput>#1 / 0#</cfoutput>");
        fails(DivideByZeroException.class, "<cfoutput>#1 mod 0#</cfoutput>");
        // "12abc" is not a number, so the addition fails to convert it.
        fails(Cast.NumberConversionException.class, "<cfoutput>#\"12abc\" + 1#</cfoutput>");
        // A struct cannot be joined to a string.
        fails(CfJspPage.ComplexObjectException.class, "<cfset s = {}><cfoutput>#s & \"\"#</cfoutput>");
    }

    @Test
    void outputFollowsTheWhitespaceSetting() throws Throwable {
        String text = "<cfset x = 7 / 2>\n\n    <cfoutput>#x#</cfoutput>  <cfoutput>!</cfoutput>";
        // With the setting off, the newlines and spaces between tags are written as they stand.
        assertEquals("\n\n    3.5  !", run("output.cfm", text));
        whitespace = Boolean.TRUE;   // read when the page compiles and when it runs
        // With it on, the newlines and indent before the first cfoutput are dropped and the two
        // spaces between the outputs become one: "3.5 !".
        assertEquals("3.5 !", run("managed.cfm", text));
        // after writeOutput() the next whitespace is written, later whitespace between tags is not
        assertEquals("a\n\n\nd", run("managedScript.cfm", "<cfscript>writeOutput(\"a\");</cfscript>\n\n<cfset y = 2>\n\n<cfset z = 3>\n\nd"));
    }

    @Test
    void functions() throws Throwable {
        // add(1, 2) is 3, and add(5) takes b from its default, 5 + 10 = 15. add(b = 1, a = 30) is
        // 31, and its arguments[1] is 30, because position follows the declaration, not the call.
        // local.total reads the var `total`.
        assertEquals("3,15,31,30,31", run("functions.cfm", "<cfscript>function add(required numeric a, b = 10) {"
                + " var total = a + arguments.b; variables.firstArg = arguments[1]; variables.lastTotal = total; return local.total; }</cfscript>"
                + "<cfoutput>#add(1, 2)#,#add(5)#,#add(b = 1, a = 30)#,#firstArg#,#lastTotal#</cfoutput>"));
        // The var `total` stays in the function's local scope and never reaches VARIABLES.
        assertThrows(UndefinedVariableException.class, () -> page._get("TOTAL"));
        String add = "<cfscript>function add(required numeric a) { return a; }";
        // The message names the parameter in upper case and the function as declared.
        assertEquals("The A parameter to the add function is required but was not passed in.",
                fails(MissingArgumentException.class, add + "add();</cfscript>").getMessage());
        // "x" fails the numeric type of `a`.
        fails(InvalidArgumentTypeException.class, add + "add(\"x\");</cfscript>");
        // A string value cannot be called.
        fails(CfJspPage.UninvocableEntityException.class, "<cfset notAFunction = \"x\"><cfset notAFunction()>");
        // arguments that default to an expression
        assertEquals("2,5", run("defaults.cfm", "<cfscript>h = 2; function g(a = h) { return a; }</cfscript><cffunction name=\"t\">"
                + "<cfargument name=\"b\" default=\"#h + 3#\"><cfreturn b></cffunction><cfoutput>#g()#,#t()#</cfoutput>"));
    }

    @Test
    void components() throws Throwable {
        // Generated setters return the component, so setName(...).setAge(42) chains. setLevel
        // accepts "10" as an integer. setName works with a named argument. Employee's greet
        // extends Person's through super.
        assertEquals("Bob,42,10,Hi Bob,person,Hi Eve at work,Eve", run("components.cfm", "<cfscript>p = new Person(); p.setName(\"Bob\").setAge(42);"
                + " p.setLevel(\"10\"); e = createObject(\"component\", \"Employee\"); e.setName(name = \"Eve\"); WriteOutput(p.getName() & \",\""
                + " & p.getAge() & \",\" & p.getLevel() & \",\" & p.greet() & \",\" & p.kind & \",\" & e.greet() & \",\" & e.getName());</cfscript>"));
        // `created` was set in the component's own VARIABLES scope, and the component's name is
        // its file name without .cfc.
        TemplateProxy p = (TemplateProxy) page._get("P");
        assertEquals(Boolean.TRUE, p.getVariableScope().get("CREATED"));
        assertEquals("Person", p.getName());
        // "old" is not numeric, 11 is above the level maximum of 10, and 2.5 is not an integer.
        fails(CFTypeValidationException.class, "<cfscript>new Person().setAge(\"old\");</cfscript>");
        fails(CFTypeValidationException.class, "<cfscript>new Person().setLevel(11);</cfscript>");
        fails(CFTypeValidationException.class, "<cfscript>new Person().setLevel(2.5);</cfscript>");
        // A generated setter requires its value.
        fails(MissingArgumentException.class, "<cfscript>new Person().setName();</cfscript>");
        fails(TemplateProxy.MethodNotFoundException.class, "<cfscript>new Person().fly();</cfscript>");
        // Mute claims Greeter but defines no greet, so calling it fails as a method the interface
        // declares but the component does not implement.
        fails(InterfaceRuntimeExceptions.MethodNotImplementedException.class, "<cfscript>new Mute().greet(to = 1);</cfscript>");
        // No Nobody.cfc exists in the root.
        fails(CfJspPage.NoSuchTemplateException.class, "<cfscript>new Nobody();</cfscript>");
    }

    @Test
    void tags() throws Throwable {
        // The current logging service is saved and put back in the finally block, even when the
        // page fails.
        LogService before = ServiceFactory.getLoggingService();
        // A log service writing under the temporary root's logs directory, started before pages
        // use it.
        LogService logs = new LogService(null, root.resolve("logs").toString());
        logs.start();
        ServiceFactory.setLoggingService(logs);
        try {
            run("tag.cfm", "<cfset n = 2><cflog text=\"#n# orders\" file=\"pages\">");
        } finally {
            ServiceFactory.setLoggingService(before);
        }
        String log = Files.readString(root.resolve("logs/pages.log"));
        // The text is evaluated before logging, so `#n# orders` becomes "2 orders" after the
        // entry's bracketed prefix.
        assertTrue(log.endsWith("] 2 orders\n"), log);
    }
}
