package coldfusion.runtime;

/**
 * "null" was used as a variable name while nulls are values.
 */
public class NullNotAllowedAsVariableNameException extends ExpressionException {

    public NullNotAllowedAsVariableNameException() {
    }
}
