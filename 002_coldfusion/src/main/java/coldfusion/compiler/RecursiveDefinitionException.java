package coldfusion.compiler;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

/**
 * A component or interface that extends itself, directly or through its parents.
 */
public class RecursiveDefinitionException extends ApplicationException {

    public String name;

    public RecursiveDefinitionException(String name) {
        this.name = name;
    }

    public String getMessage() {
        return RB.getString(RecursiveDefinitionException.class, "RecursiveDefinitionException", name);
    }
}
