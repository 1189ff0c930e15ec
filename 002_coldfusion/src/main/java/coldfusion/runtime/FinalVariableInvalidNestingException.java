package coldfusion.runtime;

/**
 * A final variable declared below the first level of a scope.
 */
public class FinalVariableInvalidNestingException extends ExpressionException {
    public String type;

    public FinalVariableInvalidNestingException(String type) {
        this.type = type;
    }
}
