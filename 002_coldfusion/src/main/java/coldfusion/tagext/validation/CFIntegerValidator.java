package coldfusion.tagext.validation;

/**
 * A whole number in the 32-bit range, optionally within bounds.
 */
public class CFIntegerValidator extends CFNumberValidator {

    public CFIntegerValidator() {
    }

    protected String getTypeName() {
        return "integer";
    }

    protected boolean isOfType(double value) {
        return value == Math.rint(value) && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
    }
}
