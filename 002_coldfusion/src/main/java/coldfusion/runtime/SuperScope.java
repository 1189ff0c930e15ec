package coldfusion.runtime;

import coldfusion.util.Key;

/**
 * SUPER of a component: the parent's methods by name.
 */
public class SuperScope extends Scope {

    public SuperScope() {
        super();
    }

    public void putInternal(String name, Object value) {
        cell(toKey(name), name).set(value);
    }

    public Variable bindInternal(Key key, Object value) {
        Variable v = cell(key, null);
        v.set(value);
        return v;
    }
}
