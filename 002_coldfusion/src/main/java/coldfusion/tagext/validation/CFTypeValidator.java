package coldfusion.tagext.validation;

/**
 * Checks one value against a CFML type or rule; throws CFTypeValidationException when it fails.
 */
public interface CFTypeValidator {

    void validate(Object value);
}
