package coldfusion.runtime;

/**
 * A method was called on an undefined value.
 */
public class UninitializedValueException extends ExpressionException {

    public UninitializedValueException() {
    }
}
