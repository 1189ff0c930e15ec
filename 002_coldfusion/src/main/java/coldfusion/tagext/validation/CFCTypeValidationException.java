package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

/**
 * A value that is not an instance of the component type it is declared with.
 */
public class CFCTypeValidationException extends ApplicationException {

    public String type;

    public CFCTypeValidationException() {
    }

    public CFCTypeValidationException(String type) {
        this.type = type;
    }

    public String getMessage() {
        return RB.getString(CFCTypeValidationException.class, "CFCTypeValidationException", type);
    }
}
