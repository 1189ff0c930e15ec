package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of compiled .cfm pages, and of components: the built-in functions pages call.
 */
public abstract class CFPage extends CfJspPage {

    /** The condition of a cfloop condition="...", kept for evaluateCondition. */
    public static Object prepareCondition(String condition) {
        return condition;
    }

    /** The value, as a boolean, of a condition prepareCondition gave, evaluated on this page. */
    public boolean evaluateCondition(Object condition) throws Exception {
        return Cast._boolean(coldfusion.compiler.ExprClassLoader.evaluate((String) condition, this));
    }

    /** The test of the function that a ?: b compiles to: a has a value. */
    public static boolean _isDefinedElvis(Object value) {
        return value != null;
    }

    /** The elements of a comma-delimited list, trimmed, empty ones skipped. */
    public static List ListToArray(String list) {
        List result = new ArrayList();
        for (String s : list.split(",")) {
            s = s.trim();
            if (s.length() > 0) {
                result.add(s);
            }
        }
        return result;
    }

    /** Sets a variable by its name as a string (a.b.c: through structs, created when missing). */
    public Object SetVariable(String name, Object value) {
        String[] parts = name.trim().split("\\.");
        if (parts.length == 1) {
            _set(parts[0], value);
        } else {
            Object[] keys = new Object[parts.length - 1];
            System.arraycopy(parts, 1, keys, 0, keys.length);
            pageContext.SymTab_setValidatedSplitNameInString(parts[0], keys, value, true, FusionContext.getPreserveCaseForSerialize());
        }
        return value;
    }

    /** new Name(args): the component, after its init method ran with the arguments (its result when it returns one). */
    public Object _createObject(String name, Object[] args) throws Throwable {
        TemplateProxy proxy = TemplateProxyFactory.resolveNameWithImport(name, pageContext, null, importList);
        if (proxy.get("init") instanceof UDFMethod) {
            Object result = proxy.invoke("init", args, pageContext);
            return result != null ? result : proxy;
        }
        return proxy;
    }

    public Object _createObject(String name, Map args) throws Throwable {
        TemplateProxy proxy = TemplateProxyFactory.resolveNameWithImport(name, pageContext, null, importList);
        if (proxy.get("init") instanceof UDFMethod) {
            Object result = proxy.invoke("init", args, pageContext);
            return result != null ? result : proxy;
        }
        return proxy;
    }

    /** CreateObject("component", name). */
    public Object CreateObject(String type, String name) throws Throwable {
        if (!"component".equalsIgnoreCase(type)) {
            throw new InvalidFunctionArgValueException("type", "CreateObject", type, "component");
        }
        return TemplateProxyFactory.resolveNameWithImport(name, pageContext, null, importList);
    }

    /** Duplicate(value): a deep copy of structs and arrays. */
    public static Object Duplicate(Object value) {
        try {
            return ObjectDuplicator.duplicate(value);
        } catch (IllegalAccessException e) {
            throw new ExpressionException(e);
        }
    }

    /** ArrayLen(array). */
    public static int ArrayLen(Object array) {
        return Cast._List(array).size();
    }

    /** ArrayNew(dimension); an array literal [a, b] starts as one. */
    public static Array ArrayNew(int dimension) {
        return new Array(dimension);
    }

    /** Evaluate(expression): the value of CFML text evaluated on this page. */
    public Object Evaluate(String expression) throws Exception {
        return coldfusion.compiler.ExprClassLoader.evaluate(expression, this);
    }

    /** WriteOutput(text): the text written to the page's output. */
    public void WriteOutput(String text) throws java.io.IOException {
        pageContext.getOut().write(text);
    }

    /** StructNew(); a struct literal {k: v} starts as one. */
    public static Struct StructNew() {
        return new Struct();
    }
}
