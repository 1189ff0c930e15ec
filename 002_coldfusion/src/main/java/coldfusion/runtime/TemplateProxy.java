package coldfusion.runtime;

import coldfusion.filter.FusionFilter;
import coldfusion.util.Key;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A component instance: the map is its THIS scope (public methods and values);
 * page is its component page, varScope its VARIABLES scope (shared with the
 * pages of the components it extends), filterChain runs its pseudo-constructor.
 */
public class TemplateProxy extends Scope implements NamedInvokable {

    public CfJspPage page;
    public VariableScope varScope;
    public FusionFilter filterChain;

    private String fullName;
    private boolean parentComponentChanged;
    private boolean implicitUDFRegistered;
    private boolean interfacesVerified;
    private boolean initialized;

    public TemplateProxy() {
        super();
    }

    /** Makes the page this component's page: it runs on the component's VARIABLES scope. */
    public void setPage(CfJspPage page) {
        this.page = page;
        if (varScope == null) {
            varScope = new VariableScope();
        }
        varScope.bindInternal(Key.THIS, this);
        // a component's methods replace those of the component it extends
        page.allowOverrides = true;
        page.bindPageVariables(varScope, null);
        filterChain = page;
    }

    public VariableScope getVariableScope() {
        return varScope;
    }

    /** Calls a method on the component's page, with the request, scopes and writer of the caller's page context. */
    public Object invoke(String methodName, Object[] args, NeoPageContext pageContext) throws Throwable {
        return method(methodName).invoke(this, methodName, UDFMethod.onCallersContext(page, pageContext), args);
    }

    public Object invoke(String methodName, Map args, NeoPageContext pageContext) throws Throwable {
        return method(methodName).invoke(this, methodName, UDFMethod.onCallersContext(page, pageContext), args);
    }

    /** A public method of THIS, else an implicit accessor of the component's class. */
    private UDFMethod method(String methodName) {
        Object m = get(methodName);
        if (!(m instanceof UDFMethod)) {
            m = page._getImplicitMethod(methodName);
        }
        if (m == null) {
            throw new MethodNotFoundException(methodName, getName());
        }
        return (UDFMethod) m;
    }

    public Variable bindInternal(String name, Object value) {
        Variable v = cell(toKey(name), name);
        v.set(value);
        return v;
    }

    /** The functions of the VARIABLES scope. */
    public ArrayList getMethods() {
        ArrayList methods = new ArrayList();
        for (Object v : varScope.values()) {
            if (v instanceof UDFMethod) {
                methods.add(v);
            }
        }
        return methods;
    }

    public Object getMetadata() {
        return page.getMetadata();
    }

    public boolean isInterface() {
        return page instanceof CFInterface;
    }

    public boolean isComponent() {
        return page instanceof CFComponent;
    }

    public String getName() {
        if (fullName != null) {
            return fullName;
        }
        Object name = page == null ? null : ((Map) page.getMetadata()).get(Key.NAME);
        return name == null ? null : name.toString();
    }

    public void setCfcFullyQualifiedName(String fullName) {
        this.fullName = fullName;
    }

    public void initCompleted() {
        initialized = true;
    }

    /**
     * Checks once that the component has every method of the interfaces it implements.
     */
    public void verifyInterfacesImpl(NeoPageContext pageContext) throws Throwable {
        if (interfacesVerified || !isComponent()) {
            return;
        }
        String implementsList = page.getImplements();
        if (implementsList != null) {
            for (Object name : CFPage.ListToArray(implementsList)) {
                TemplateProxy iface = TemplateProxyFactory.resolveSuperName((String) name, this, pageContext, false, true);
                for (Iterator i = iface.getMethods().iterator(); i.hasNext();) {
                    UDFMethod m = (UDFMethod) i.next();
                    if (!(varScope.get(m.getName()) instanceof UDFMethod) && page._getImplicitMethod(m.getName()) == null) {
                        InterfaceRuntimeExceptions.throwMethodNotImplemented(m.getName(), iface.getName(), getName());
                    }
                }
            }
        }
        interfacesVerified = true;
    }

    public void setParentComponentChanged(boolean changed) {
        this.parentComponentChanged = changed;
    }

    /** Whether an interface this component implements changed since it was checked. */
    public boolean implementedInterfacesChanged(NeoPageContext pageContext) {
        return false;
    }

    public boolean isParentInterfaceChanged(NeoPageContext pageContext, HashSet derivedClasses) {
        return false;
    }

    public void setImplicitUDFRegistered(boolean registered) {
        this.implicitUDFRegistered = registered;
    }

    public static class MethodNotFoundException extends ApplicationException {
        public String method;
        public String component;

        public MethodNotFoundException(String method, String component) {
            this.method = method;
            this.component = component;
        }
    }

    public static class InvalidPackageAccessException extends ApplicationException {
        public String method;
        public String path;
        public String callerPath;

        public InvalidPackageAccessException(String method, String path, String callerPath) {
            this.method = method;
            this.path = path;
            this.callerPath = callerPath;
        }
    }

    public static class InvalidRemoteAccessException extends ApplicationException {
        public String method;
        public String component;

        public InvalidRemoteAccessException(String method, String component) {
            this.method = method;
            this.component = component;
        }
    }
}
