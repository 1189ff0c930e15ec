package coldfusion.runtime;

/**
 * A name (and, optionally, the keys below it) to look up through the scopes,
 * and what the look-up found: the value, the scope code and the cell.
 * Scope code 1: the value came from the VARIABLES scope.
 */
public class ScopeSearchResult {

    public final String name;
    public final String[] keys;
    private boolean found;
    private Object result;
    private int scope;
    private Variable variable;

    public ScopeSearchResult(String name) {
        this(name, null);
    }

    public ScopeSearchResult(String name, String[] keys) {
        this.name = name;
        this.keys = keys;
    }

    void setResult(Object result, int scope, Variable variable) {
        this.found = true;
        this.result = result;
        this.scope = scope;
        this.variable = variable;
    }

    public boolean found() {
        return found;
    }

    public Object get() {
        return result;
    }

    public int getScope() {
        return scope;
    }

    public Variable getVariable() {
        return variable;
    }
}
