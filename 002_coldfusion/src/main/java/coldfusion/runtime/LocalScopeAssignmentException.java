package coldfusion.runtime;

/**
 * A value other than a struct assigned to the local scope.
 */
public class LocalScopeAssignmentException extends ExpressionException {
    public String type;

    public LocalScopeAssignmentException(String type) {
        this.type = type;
    }
}
