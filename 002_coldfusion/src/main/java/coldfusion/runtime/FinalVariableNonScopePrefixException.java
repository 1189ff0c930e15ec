package coldfusion.runtime;

/**
 * A final variable declared without a scope prefix.
 */
public class FinalVariableNonScopePrefixException extends ExpressionException {
    public String type;

    public FinalVariableNonScopePrefixException(String type) {
        this.type = type;
    }
}
