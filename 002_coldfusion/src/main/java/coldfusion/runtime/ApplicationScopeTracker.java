package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * The APPLICATION scopes of the server by application name ("" for pages without an application).
 */
public final class ApplicationScopeTracker {

    private static final Map<String, ApplicationScope> scopes = new HashMap<String, ApplicationScope>();

    private ApplicationScopeTracker() {
    }

    public static synchronized ApplicationScope getApplicationScope(String name) {
        String key = name == null ? "" : name.toUpperCase();
        ApplicationScope scope = scopes.get(key);
        if (scope == null) {
            scope = new ApplicationScope(name);
            scopes.put(key, scope);
        }
        return scope;
    }

    public static synchronized java.util.Enumeration getApplicationKeys() {
        return java.util.Collections.enumeration(new java.util.ArrayList<String>(scopes.keySet()));
    }

    /** Ends an application: its scope is dropped. */
    public static synchronized void stopApplication(String name) {
        scopes.remove(name == null ? "" : name.toUpperCase());
    }
}
