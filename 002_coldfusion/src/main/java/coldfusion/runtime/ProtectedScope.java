package coldfusion.runtime;

/**
 * A scope whose entries the server puts read-only (the SERVER scope and its children).
 */
public class ProtectedScope extends Scope {

    private int scopeType;

    public void setScopeType(int scopeType) {
        this.scopeType = scopeType;
    }

    public int getScopeType() {
        return scopeType;
    }

    public void putReadOnly(String key, Object value) {
        put(key, value);
    }
}
