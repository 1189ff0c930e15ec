/*
 * Carries no value or message of its own, so only its type marks the error.
 */
package coldfusion.runtime;

/**
 * Division by zero.
 */
public class DivideByZeroException extends ExpressionException {

    public DivideByZeroException() {
    }
}
