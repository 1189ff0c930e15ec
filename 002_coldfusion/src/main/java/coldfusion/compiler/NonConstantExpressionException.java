package coldfusion.compiler;

/**
 * An expression where a constant is needed.
 */
public class NonConstantExpressionException extends RuntimeException {

    public NonConstantExpressionException() {
    }
}
