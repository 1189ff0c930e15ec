package coldfusion.server;

/**
 * A service failure where no checked exception can be thrown (map listeners, file access).
 */
public class ServiceRuntimeException extends RuntimeException {

    public ServiceRuntimeException(String message) {
        super(message);
    }

    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }
}
