/*
 * Holds the tag name, attribute and reason of a rejected tag attribute, and builds the message
 * from the package's localized resource each time getMessage is called.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

/**
 * A tag attribute whose value the tag does not accept.
 */
public class IllegalAttributeValueException extends ApplicationException {

    public String tagName;
    public String attribute;
    public String reason;

    /**
     * This form leaves all three fields null until they are assigned directly.
     */
    public IllegalAttributeValueException() {
    }

    public IllegalAttributeValueException(String tagName, String attribute, String reason) {
        this.tagName = tagName;
        this.attribute = attribute;
        this.reason = reason;
    }

    public String getMessage() {
        // A null reason is passed as an empty string, so the formatted message does not show the
        // word null.
        return RB.getString(IllegalAttributeValueException.class, "IllegalAttributeValueException", tagName,
                attribute, reason == null ? "" : reason);
    }
}
