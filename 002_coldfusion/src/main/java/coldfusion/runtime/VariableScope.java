package coldfusion.runtime;

import java.util.Iterator;

/**
 * The VARIABLES scope of a page or component.
 */
public class VariableScope extends LocalScope {

    public VariableScope() {
        super();
    }

    public Variable createVariable(String name) {
        return bindInternal(name);
    }

    public Variable bind(String name) {
        return bindInternal(name);
    }

    /** Names of the defined variables. */
    public Iterator getNames() {
        return keySet().iterator();
    }
}
