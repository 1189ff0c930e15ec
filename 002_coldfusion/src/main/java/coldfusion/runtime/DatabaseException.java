package coldfusion.runtime;

/**
 * An error from the database while running SQL.
 */
public class DatabaseException extends ApplicationException {

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
