package coldfusion.runtime;

import coldfusion.util.Key;

/**
 * The local scope of a function call; also the base of the variables and static scopes.
 * bindInternal gives compiled code the cell of a name (created undefined when new).
 */
public class LocalScope extends Scope {

    /** A closure call's: the local scope of the call that made the closure, looked in after this one. */
    LocalScope enclosing;

    public boolean isDeclaredKey(String name) {
        return findCell(name) != null;
    }

    public Variable bindInternal(String name) {
        return cell(toKey(name), name);
    }

    public Variable bindInternal_Final(String name) {
        Variable v = bindInternal(name);
        v.markFinal();
        return v;
    }

    public Variable bindVariable(Key key, String name) {
        return cell(key, name);
    }

    public Variable bindInternal(String name, Object value) {
        Variable v = bindInternal(name);
        v.set(value);
        return v;
    }

    public Variable bind(String name, Object value) {
        return bindInternal(name, value);
    }

    /** Makes an outside cell (an argument's) this scope's cell for its name. */
    public void putVariable(Variable var) {
        getBacking().put(var.getKey(), var);
    }
}
