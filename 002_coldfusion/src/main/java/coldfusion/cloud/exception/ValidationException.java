package coldfusion.cloud.exception;

/**
 * A cloud configuration or credential that is not valid.
 */
public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }
}
