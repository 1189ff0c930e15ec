package coldfusion.runtime;

/**
 * A function argument of another type than the declared one.
 */
public class InvalidArgumentTypeException extends ApplicationException {
    public String argName;
    public String functionName;
    public String type;

    public InvalidArgumentTypeException(String argName, String functionName, String type) {
        this.argName = argName;
        this.functionName = functionName;
        this.type = type;
    }
}
