package coldfusion.runtime;

/**
 * A value used as a scope or struct is not one.
 */
public class ScopeCastException extends ExpressionException {

    public ScopeCastException() {
    }
}
