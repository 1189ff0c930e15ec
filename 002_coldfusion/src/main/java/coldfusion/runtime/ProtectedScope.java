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

    /** The server's own put: the entry takes the value and refuses a page's assignment. */
    public void putReadOnly(String key, Object value) {
        Variable v = cell(toKey(key), key);
        v.value = value;
        v.markFinal();
    }
}
