package coldfusion.compiler;

/**
 * An operation the compiler does not support here.
 */
public class OperationNotSupportedException extends ParseException {

    public OperationNotSupportedException(Token t) {
        super(t);
    }
}
