package coldfusion.runtime;

/**
 * A variable that no scope holds was read.
 */
public class UndefinedVariableException extends ExpressionException {
    public String name;

    public UndefinedVariableException(String name) {
        this.name = name;
    }
}
