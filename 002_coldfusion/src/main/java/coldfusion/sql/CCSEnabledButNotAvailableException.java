package coldfusion.sql;

/**
 * A setting could not be stored: the central configuration server is enabled but cannot be reached.
 */
public class CCSEnabledButNotAvailableException extends RuntimeException {

    public CCSEnabledButNotAvailableException(String message) {
        super(message);
    }
}
