package coldfusion.compiler;

import coldfusion.runtime.CFPage;

/**
 * Evaluates a CFML expression at run time for a page.
 */
public class ExprClassLoader {

    /** Set while a websocket handler's expressions are compiled. */
    public static final ThreadLocal inWebSocketScope = new ThreadLocal();

    private static final java.util.Map<String, Class> compiled = new java.util.HashMap<String, Class>();

    private static int count;

    /**
     * The value of the expression on the page: the expression is compiled
     * once into a page class of its own whose runPage returns it, and run on
     * the page's context.
     */
    public static Object evaluate(String expr, CFPage page) throws Exception {
        CFPage evaluator = (CFPage) compile(expr).getDeclaredConstructor().newInstance();
        evaluator.pageContext = page.pageContext;
        java.lang.reflect.Method runPage = coldfusion.runtime.CfJspPage.class.getDeclaredMethod("runPage");
        runPage.setAccessible(true);
        try {
            return runPage.invoke(evaluator);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    private static synchronized Class compile(String expr) throws Exception {
        Class c = compiled.get(expr);
        if (c == null) {
            NeoTranslationContext tc = new NeoTranslationContext("cfexpression" + (++count), "Evaluate");
            final java.util.Map<String, byte[]> classes = NeoTranslator.translate("<cfscript>return " + expr + ";</cfscript>", tc);
            ClassLoader loader = new ClassLoader(ExprClassLoader.class.getClassLoader()) {
                protected Class findClass(String name) throws ClassNotFoundException {
                    byte[] bytes = classes.get(name);
                    if (bytes == null) {
                        throw new ClassNotFoundException(name);
                    }
                    return defineClass(name, bytes, 0, bytes.length);
                }
            };
            c = loader.loadClass(tc.getClassName());
            compiled.put(expr, c);
        }
        return c;
    }
}
