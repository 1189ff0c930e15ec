package coldfusion.runtime;

/**
 * An assignment to a final variable that has its value, or to an entry the server put read-only.
 */
public class FinalVariableAssignmentException extends ExpressionException {
    public String name;

    public FinalVariableAssignmentException(String name) {
        this.name = name;
    }
}
