package coldfusion.runtime;

/**
 * A static variable that the component does not hold was read.
 */
public class UndefinedStaticVariableException extends ExpressionException {
    public String name;

    public UndefinedStaticVariableException(String name) {
        this.name = name;
    }

    public UndefinedStaticVariableException(String name, String component) {
        this.name = name;
    }
}
