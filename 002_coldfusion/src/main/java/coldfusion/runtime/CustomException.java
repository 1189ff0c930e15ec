package coldfusion.runtime;

/**
 * An exception that CFML code throws itself (cfthrow).
 */
public class CustomException extends ApplicationException {

    public CustomException() {
    }
}
