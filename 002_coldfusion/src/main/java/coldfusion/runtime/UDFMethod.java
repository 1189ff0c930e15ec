package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.util.Key;

import java.util.Iterator;
import java.util.Map;

/**
 * A user-defined function. A call builds the ARGUMENTS collection (positional
 * or named, by getParamList()) and a new local scope on the page context, then
 * runs runFunction; compiled functions check their arguments with _validate*.
 */
public abstract class UDFMethod implements Metadata {

    protected String returnType;
    private VariableScope superScope;
    private StaticScope staticScope;

    protected void init() {
    }

    public abstract Object runFunction(LocalScope localScope, Object instance, CFPage parentPage, ArgumentCollection args) throws Throwable;

    /** Names of the declared parameters, in order. */
    protected String[] getParamList() {
        return new String[0];
    }

    public Object getMetadata() {
        AttributeCollection metadata = new AttributeCollection();
        metadata.put(Key.NAME, getClass().getSimpleName());
        return metadata;
    }

    public String getName() {
        Object name = ((Map) getMetadata()).get(Key.NAME);
        return name == null ? getClass().getSimpleName() : name.toString();
    }

    public Key getFunctionNameKey() {
        return Key.getInstance(getName());
    }

    /** 0 public, 1 private, 2 package, 3 remote, as FunctionAssembler's getAccess and CfJspPage number them. */
    public int getAccess() {
        Object access = ((Map) getMetadata()).get("ACCESS");
        if (access == null) {
            return 0;
        }
        String a = access.toString();
        if (a.equalsIgnoreCase("private")) return 1;
        if (a.equalsIgnoreCase("package")) return 2;
        if (a.equalsIgnoreCase("remote")) return 3;
        return 0;
    }

    public String getPagePath() {
        ClassLoader loader = getClass().getClassLoader();
        return loader instanceof TemplateClassLoader ? ((TemplateClassLoader) loader).getPagePath() : null;
    }

    public VariableScope getSuperScope() {
        return superScope;
    }

    public void setSuperScope(VariableScope superScope) {
        this.superScope = superScope;
    }

    public StaticScope getStaticScope() {
        return staticScope;
    }

    public void setStaticScope(StaticScope staticScope) {
        this.staticScope = staticScope;
    }

    public Object invoke(Object instance, String calledName, Object parent, Object[] args) throws Throwable {
        String[] params = getParamList();
        ArgumentCollection arguments = new ArgumentCollection();
        int n = Math.max(params.length, args == null ? 0 : args.length);
        for (int i = 0; i < n; i++) {
            String name = i < params.length ? params[i] : Integer.toString(i + 1);
            arguments.put(name, args != null && i < args.length ? args[i] : null);
        }
        return run(instance, (CFPage) parent, arguments);
    }

    public Object invoke(Object instance, String calledName, Object parent, Map args) throws Throwable {
        return invoke(instance, calledName, parent, null, args);
    }

    /** Positional arguments, then named ones (a named one replaces the positional one of its parameter). */
    public Object invoke(Object instance, String calledName, Object parent, Object[] args, Map namedArgs) throws Throwable {
        String[] params = getParamList();
        ArgumentCollection arguments = new ArgumentCollection();
        for (int i = 0; i < params.length; i++) {
            arguments.put(params[i], args != null && i < args.length ? args[i] : null);
        }
        for (int i = params.length; args != null && i < args.length; i++) {
            arguments.put(Integer.toString(i + 1), args[i]);
        }
        if (namedArgs != null) {
            for (Iterator it = namedArgs.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                arguments.put(e.getKey().toString(), e.getValue());
            }
        }
        return run(instance, (CFPage) parent, arguments);
    }

    /** The function's output attribute; null when it has none (compiled functions with one override this). */
    public String getOutput() {
        return null;
    }

    /**
     * Runs the function in a new local scope on its page's context, which is the request's current one
     * meanwhile (a closure made in the call keeps the call's scopes; a closure runs on the page it was
     * made on, with its caller's request and writer). A call with no instance (unqualified, or of a closure)
     * on a component's page has that component as THIS. With output false, what the call writes is dropped.
     */
    private Object run(Object instance, CFPage parent, ArgumentCollection arguments) throws Throwable {
        if (this instanceof Closure && ((Closure) this).enclosingPage != null) {
            parent = (CFPage) onCallersContext(((Closure) this).enclosingPage, parent.pageContext);
        }
        NeoPageContext pc = parent.pageContext;
        if (instance == null && pc.getVariableScope().get(Key.THIS) instanceof TemplateProxy) {
            instance = pc.getVariableScope().get(Key.THIS);
        }
        pc.pushNewFunctionLocalScope();
        LocalScope local = pc.getActiveFunctionLocalScope();
        if (this instanceof Closure) {
            local.enclosing = ((Closure) this).enclosingScope;
        }
        FusionContext context = FusionContext.getCurrent();
        NeoPageContext callerContext = context == null ? null : context.pageContext;
        if (context != null) {
            context.pageContext = pc;
        }
        boolean silent = getOutput() != null && !Cast._boolean(getOutput());
        if (silent) {
            pc.pushBody();
        }
        if (superScope != null) {
            pc.pushSuperScope(superScope);
        }
        try {
            return runFunction(local, instance, parent, arguments);
        } finally {
            if (superScope != null) {
                pc.popSuperScope();
            }
            if (silent) {
                pc.popBody();
            }
            if (context != null) {
                context.pageContext = callerContext;
            }
            pc.popFunctionLocalScope();
        }
    }

    /**
     * The page a call runs on: home itself when it runs on the caller's page context; else a copy of home
     * on a new page context that keeps home's VARIABLES and has the caller's request, scopes and writer
     * (a component or closure kept past the request that made it, or made in an included page).
     */
    static CfJspPage onCallersContext(CfJspPage home, NeoPageContext caller) throws CloneNotSupportedException {
        if (caller == null || home.pageContext == null || home.pageContext == caller) {
            return home;
        }
        CfJspPage page = (CfJspPage) home._clone();
        page.pageContext = new NeoPageContext(caller.getServletContext(), page, home.pageContext.getVariableScope(), caller.getFusionContext());
        page.pageContext.initializeWith(caller);
        page.pageContext.setImplicitCFScopes(caller.getCFScopes());
        return page;
    }

    /** Refuses an implementation whose parameters differ from the interface's method. */
    public void verifyInterfaceMethodImpl(UDFMethod impl, String interfaceName, String componentName) throws Throwable {
        if (impl.getParamList().length != getParamList().length) {
            InterfaceRuntimeExceptions.throwInterfaceMethodsMismatch(getName(), interfaceName, componentName);
        }
    }

    protected Object _validateArg(String name, boolean isScript, String type, Object value) {
        return value;
    }

    protected Variable _validateArg(String name, boolean isScript, String type, Variable var) {
        return var;
    }

    /** A passed argument must have the declared type (the validator's). */
    protected Variable _validateArgWithValidator(String name, String type, Variable var, CFTypeValidator validator, boolean isJava) {
        if (var.isDefined() && validator != null) {
            try {
                validator.validate(var.value);
            } catch (CFTypeValidationException e) {
                throw new InvalidArgumentTypeException(name, getName(), type);
            }
        }
        return var;
    }

    /** A required argument must be passed, and have the declared type. */
    protected Variable _validateRequiredArg(String name, String type, Variable var, CFTypeValidator validator) {
        if (!var.isDefined()) {
            throw new MissingArgumentException(name, getName(), false);
        }
        return _validateArgWithValidator(name, type, var, validator, false);
    }

    public static void throwUnSupportedException(String functionName) {
        throw new UnsupportedFunctionException(functionName);
    }

    public static class UnsupportedFunctionException extends ApplicationException {
        public String functionName;

        UnsupportedFunctionException(String functionName) {
            this.functionName = functionName;
        }
    }
}
