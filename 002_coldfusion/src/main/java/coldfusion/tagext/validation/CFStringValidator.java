/*
 * Accepts any simple value, using the string form from CFTypeValidatorFactory.simpleValue, with
 * optional length limits. A limit of -1, or any negative value, means no limit.
 */
package coldfusion.tagext.validation;

/**
 * A simple value, optionally with a minimum and a maximum length.
 */
public class CFStringValidator implements CFTypeValidator {

    private int minLength = -1;
    private int maxLength = -1;

    public CFStringValidator() {
    }

    public void setLowerBound(int minLength) {
        this.minLength = minLength;
    }

    public void setUpperBound(int maxLength) {
        this.maxLength = maxLength;
    }

    public void validate(Object value) {
        // Numbers and booleans pass as their toString form, and lengths are measured on that form.
        String s = CFTypeValidatorFactory.simpleValue(value);
        if (s == null) {
            throw new CFTypeValidationException("string", value);
        }
        // Example: with a minimum of 3, the value 12 becomes "12" of length 2 and fails with
        // "length >= 3".
        if (minLength >= 0 && s.length() < minLength) {
            throw new CFTypeValidationException("string", value, "length >= " + minLength);
        }
        if (maxLength >= 0 && s.length() > maxLength) {
            throw new CFTypeValidationException("string", value, "length <= " + maxLength);
        }
    }
}
