package coldfusion.runtime;

/**
 * A function argument value outside of what the function takes.
 */
public class InvalidFunctionArgValueException extends ExpressionException {
    public String argName;
    public String functionName;
    public String value;
    public String allowed;

    public InvalidFunctionArgValueException(String argName, String functionName, String value, String allowed) {
        this.argName = argName;
        this.functionName = functionName;
        this.value = value;
        this.allowed = allowed;
    }
}
