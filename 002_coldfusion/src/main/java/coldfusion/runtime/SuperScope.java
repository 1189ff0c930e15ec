package coldfusion.runtime;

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
}
