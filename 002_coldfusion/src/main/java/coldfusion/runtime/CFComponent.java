package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of compiled components. The implicit accessors (property getters and
 * setters) and the static scope belong to the component's class, not to one instance.
 */
public abstract class CFComponent extends CFPage {

    private static final Map<Class, Map> implicitMethods = new ConcurrentHashMap<Class, Map>();
    private static final Map<Class, StaticScope> staticScopes = new ConcurrentHashMap<Class, StaticScope>();
    private static final java.util.Set<Class> staticBlocksRun = ConcurrentHashMap.newKeySet();

    public Map _getImplicitMethods() {
        return implicitMethods.get(getClass());
    }

    public void _setImplicitMethods(Map methods) {
        if (methods == null) {
            implicitMethods.remove(getClass());
        } else {
            implicitMethods.put(getClass(), methods);
        }
    }

    public StaticScope getStaticScope() {
        return staticScopes.computeIfAbsent(getClass(), c -> new StaticScope());
    }

    /** The component's static initializer; compiled components with one override it. */
    public void runStaticBlock() throws Throwable {
    }

    /** Runs the component's body; with the component's output attribute false, what it writes is dropped. */
    public void invoke(FusionContext context) throws Throwable {
        boolean silent = getOutput() != null && !Cast._boolean(getOutput());
        if (silent) {
            pageContext.pushBody();
        }
        try {
            super.invoke(context);
        } finally {
            if (silent) {
                pageContext.popBody();
            }
        }
    }

    /** True the first time it is asked for the component's class (again after reAssemble): its static block runs then. */
    protected boolean startStaticBlock() {
        return staticBlocksRun.add(getClass());
    }

    /** Lets the class be compiled again after its static initializer failed. */
    public void reAssemble() {
        staticScopes.remove(getClass());
        staticBlocksRun.remove(getClass());
    }
}
