package coldfusion.runtime;

/**
 * Ends the request (cfabort); not an error.
 */
public class AbortException extends NeoException {

    public AbortException() {
        super();
    }
}
