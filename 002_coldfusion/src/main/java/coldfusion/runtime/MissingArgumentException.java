/*
 * Keeps in public fields the missing argument's name, the function's name and the isJava flag,
 * exactly as passed.
 */
package coldfusion.runtime;

/**
 * A required function argument was not passed.
 */
public class MissingArgumentException extends ApplicationException {
    public String argName;
    public String functionName;
    public boolean isJava;

    public MissingArgumentException(String argName, String functionName, boolean isJava) {
        this.argName = argName;
        this.functionName = functionName;
        this.isJava = isJava;
    }
}
