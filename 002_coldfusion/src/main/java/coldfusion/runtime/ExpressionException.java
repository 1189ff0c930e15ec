package coldfusion.runtime;

/**
 * A CFML error of type expression.
 */
public class ExpressionException extends NeoException {

    public ExpressionException() {
    }

    public ExpressionException(Throwable cause) {
        super(cause);
    }
}
