package coldfusion.runtime;

/**
 * An application error that names its own CFML error type (the type a cfcatch can name).
 */
public class AdvancedCFException extends ApplicationException {

    public AdvancedCFException() {
    }

    public String getType() {
        return "Application";
    }
}
