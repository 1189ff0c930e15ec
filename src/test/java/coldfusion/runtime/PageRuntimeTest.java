package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.LicenseService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.validation.CFTypeValidationException;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The page runtime's jobs, each run by a page of Pages that TemplateClassLoader defines
 * (the test's translator hands it their class files by template name), in a web root
 * of temporary files with the empty base component.
 */
class PageRuntimeTest {

    static Path root;
    static ServletContext servletContext;
    static Boolean whitespace = Boolean.FALSE;
    static CfJspPage page;
    static RuntimeService serverRuntime;

    static final Map<String, Class[]> templates = new HashMap<String, Class[]>();

    static {
        templates.put("scopes.cfm", new Class[]{Pages.Scopes.class});
        templates.put("arrays.cfm", new Class[]{Pages.Arrays.class});
        templates.put("output.cfm", new Class[]{Pages.Output.class});
        templates.put("funcs.cfm", new Class[]{Pages.Funcs.class, Pages.Funcs_add.class});
        templates.put("comps.cfm", new Class[]{Pages.Comps.class});
        templates.put("params.cfm", new Class[]{Pages.Params.class});
        templates.put("component.cfc", new Class[]{Pages.BaseComponent.class});
        templates.put("interface.cfc", new Class[]{Pages.BaseInterface.class});
        templates.put("Greeter.cfc", new Class[]{Pages.Greeter.class, Pages.Greeter_greet.class});
        templates.put("Person.cfc", new Class[]{Pages.Person.class, Pages.Person_greet.class});
        templates.put("Employee.cfc", new Class[]{Pages.Employee.class, Pages.Employee_greet.class});
        templates.put("Mute.cfc", new Class[]{Pages.Mute.class});
    }

    static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
            Object r = m.getDeclaringClass() == Object.class ? m.invoke(answer, a) : answer.apply(m, a);
            if (r == null && m.getReturnType() == boolean.class) {
                return Boolean.FALSE;
            }
            return r;
        }));
    }

    @BeforeAll
    static void webRoot() throws Exception {
        root = Files.createTempDirectory("cfroot").toRealPath();
        Files.createDirectories(root.resolve("WEB-INF/cftags"));
        for (String name : templates.keySet()) {
            Path file = name.endsWith("component.cfc") || name.endsWith("interface.cfc") ? root.resolve("WEB-INF/cftags/" + name) : root.resolve(name);
            Files.write(file, name.startsWith("component") ? new byte[0] : "<!--- translated by the test --->".getBytes());
        }
        servletContext = proxy(ServletContext.class, (m, a) -> m.getName().equals("getRealPath") ? root + (String) a[0] : null);
        serverRuntime = ServiceFactory.getRuntimeService();
        ServiceFactory.setRuntimeService(proxy(RuntimeService.class, (m, a) -> {
            switch (m.getName()) {
                case "resolveTemplatePath":
                    File f = new File(root.toFile(), (String) a[0]);
                    return f.exists() ? f : null;
                case "getWhitespace": return whitespace;
                case "getMappings": return new HashMap();
                case "isCFCTypeCheckEnabled": return Boolean.TRUE;
                default: return null;
            }
        }));
        TemplateClassLoader.setTranslator(path -> {
            LinkedHashMap<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
            for (Class c : templates.get(new File(path).getName())) {
                try (InputStream in = c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class")) {
                    classes.put(c.getName(), in.readAllBytes());
                }
            }
            return classes;
        });
    }

    /** Runs a template as a request does: a page context on the response, the page on a new VARIABLES scope. */
    static String run(String template) throws Throwable {
        StringWriter response = new StringWriter();
        FusionContext context = new FusionContext();
        FusionContext.setCurrent(context);
        NeoPageContext requestContext = new NeoPageContext(servletContext, null, null, context);
        requestContext.initialize(null, null, proxy(HttpServletResponse.class,
                (m, a) -> m.getName().equals("getWriter") ? new PrintWriter(response) : null), null, false, 0, true);
        context.pageContext = requestContext;
        page = TemplateClassLoader.newInstance(servletContext, root.resolve(template).toString(), new VariableScope());
        page.initialize(requestContext, null);
        page.registerUDFs();
        page.invoke(context);
        page.pageContext.getOut().flush();
        return response.toString();
    }

    @AfterAll
    static void restore() {
        ServiceFactory.setRuntimeService(serverRuntime);
        TemplateClassLoader.setTranslator(null);
    }

    @AfterEach
    void unbind() {
        FusionContext.setCurrent(null);
        whitespace = Boolean.FALSE;
    }

    @Test
    void variablesAndScopes() throws Throwable {
        assertEquals("one,2,zed,req,app,srv,deep,deep", run("scopes.cfm"));
        assertEquals(root.resolve("scopes.cfm").toString(), page.getPagePath());
        assertEquals("Variable NOPE is undefined.", assertThrows(UndefinedVariableException.class, () -> page._get("NOPE")).getMessage());
        assertThrows(UndefinedElementException.class, () -> page._resolve("REQUEST", new String[]{"NOPE"}));
        assertThrows(UndefinedElementException.class, () -> page._resolve("P", new String[]{"FIRST", "NOPE"}));
        run("arrays.cfm");   // another request: APPLICATION and SERVER stay, REQUEST and VARIABLES are new
        assertEquals("app", page._resolve("APPLICATION", new String[]{"A"}));
        assertEquals("srv", page._resolve("SERVER", new String[]{"S"}));
        assertThrows(UndefinedElementException.class, () -> page._resolve("REQUEST", new String[]{"R"}));
        assertThrows(UndefinedVariableException.class, () -> page._get("X"));
    }

    @Test
    void arraysAndStructs() throws Throwable {
        assertEquals("4,b,d,0,x,5,3,4", run("arrays.cfm"));
        assertThrows(CfJspPage.ArrayBoundException.class, () -> page._arrayGetAt("A", new Object[]{9}));
        assertThrows(CfJspPage.ArrayBoundException.class, () -> page._arrayGetAt("A", new Object[]{0}));
        assertThrows(ArrayNotIndexableException.class, () -> CfJspPage._arrayGetAt(5.0, "x"));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> page._invoke(page._get("S"), (Object) 1, new Object[0]));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> page._invoke(page._get("S"), (Object) 1, new Struct()));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> page._invoke(page._get("A"), (Object) 1.5, new Struct()));
        assertEquals(" ", new CfJspPage.MemberFunctionInvocationException(new RuntimeException(), "len").getDetail());
    }

    @Test
    void operatorsAndConversions() {
        assertEquals(1, Math.signum(CfJspPage._compare((Object) "10", (Object) "9")));       // numbers, not text
        assertEquals(0, CfJspPage._compare((Object) "abc", (Object) "ABC"));
        assertEquals(0, CfJspPage._compare("yes", 1.0));
        assertEquals(-1, Math.signum(CfJspPage._compare((Object) "apple", (Object) "Banana")));
        assertEquals(3.5, CfJspPage._div(7, 2));
        assertThrows(DivideByZeroException.class, () -> CfJspPage._div(1, 0));
        assertThrows(DivideByZeroException.class, () -> CfJspPage._mod(1, 0));
        assertEquals("3 apples", Cast._String(3.0) + " " + "apples");
        assertEquals(true, Cast._boolean("Yes"));
        assertEquals(12.5, Cast._double(" 12.5 "));
        assertThrows(Cast.NumberConversionException.class, () -> Cast._double("12abc"));
        assertThrows(CfJspPage.ComplexObjectException.class, () -> Cast._String(new Struct()));
    }

    @Test
    void outputFollowsTheWhitespaceSetting() throws Throwable {
        assertEquals("<p>\n\n    3.5  </p>", run("output.cfm"));
        whitespace = Boolean.TRUE;
        assertEquals("<p>\n3.5 </p>", run("output.cfm"));
    }

    @Test
    void functions() throws Throwable {
        assertEquals("3,15,31", run("funcs.cfm"));
        assertEquals(31.0, page._get("LASTTOTAL"));
        assertEquals(30, page._get("FIRSTARG"));
        assertThrows(UndefinedVariableException.class, () -> page._get("TOTAL"));
        assertEquals("The A parameter to the add function is required but was not passed in.", assertThrows(MissingArgumentException.class,
                () -> CfJspPage._invokeUDF(page._get("ADD"), "add", (CFPage) page, new Object[0])).getMessage());
        assertThrows(InvalidArgumentTypeException.class, () -> CfJspPage._invokeUDF(page._get("ADD"), "add", (CFPage) page, new Object[]{"x"}));
        assertThrows(CfJspPage.UninvocableEntityException.class, () -> CfJspPage._invokeUDF("notAFunction", "x", (CFPage) page, new Object[0]));
    }

    @Test
    void components() throws Throwable {
        assertEquals("true,Bob,42,Hi Bob,person,Hi Eve at work,Eve", run("comps.cfm"));
        TemplateProxy p = (TemplateProxy) page._get("P");
        assertEquals(Boolean.TRUE, p.getVariableScope().get("CREATED"));
        assertEquals("Person", p.getName());
        CFPage caller = (CFPage) page;
        TemplateProxy second = (TemplateProxy) caller._createObject("Person", new Object[0]);
        assertSame(second, second.invoke("setName", new Object[]{"Ann"}, page.pageContext));
        assertEquals("Ann", second.invoke("getName", new Object[0], page.pageContext));
        assertEquals("Bob", page._invoke(p, "getName", new Object[0]));
        assertThrows(CFTypeValidationException.class, () -> page._invoke(p, "setAge", new Object[]{"old"}));
        assertSame(p, page._invoke(p, "setLevel", new Object[]{"10"}));
        assertThrows(CFTypeValidationException.class, () -> page._invoke(p, "setLevel", new Object[]{11}));
        assertThrows(CFTypeValidationException.class, () -> page._invoke(p, "setLevel", new Object[]{2.5}));
        assertThrows(MissingArgumentException.class, () -> page._invoke(p, "setName", new Object[0]));
        assertThrows(TemplateProxy.MethodNotFoundException.class, () -> page._invoke(p, "fly", new Object[0]));
        Object mute = caller._createObject("Mute", new Object[0]);
        assertThrows(InterfaceRuntimeExceptions.MethodNotImplementedException.class, () -> page._invoke(mute, "greet", new Struct()));
        assertThrows(CfJspPage.NoSuchTemplateException.class, () -> caller._createObject("Nobody", new Object[0]));
    }

    @Test
    void paramsAndTags() throws Throwable {
        assertEquals("HI,red,big,3", run("params.cfm"));
        assertThrows(CfJspPage.ParameterNotFoundException.class, () -> page.checkSimpleParameter(page.bindPageVariable("NONE", null), null));
        assertThrows(CfJspPage.ParameterNotFoundException.class, () -> CfJspPage._checkParam("request.none", null, (CFPage) page));
    }

    @Test
    void cfimportNeedsAnEditionWithIt() throws Throwable {
        run("scopes.cfm");
        page._checkCFImport();
        ServiceFactory.setLicenseService(proxy(LicenseService.class, (m, a) -> m.getName().equals("isStandard") ? Boolean.TRUE : null));
        try {
            assertThrows(UnsupportedOperationException.class, () -> page._checkCFImport());
        } finally {
            ServiceFactory.setLicenseService(null);
        }
    }
}
