package coldfusion.runtime;

/**
 * A static method that the component does not hold was called.
 */
public class UndefinedStaticMethodException extends ExpressionException {
    public String name;

    public UndefinedStaticMethodException(String name) {
        this.name = name;
    }
}
