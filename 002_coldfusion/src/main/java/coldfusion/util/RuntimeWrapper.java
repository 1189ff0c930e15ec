package coldfusion.util;

/**
 * Carries a checked exception through code that may only throw unchecked ones.
 */
public class RuntimeWrapper extends RuntimeException {

    public RuntimeWrapper() {
        super();
    }

    public RuntimeWrapper(Throwable rootCause) {
        super(rootCause);
    }

    public Throwable getRootCause() {
        return getCause();
    }
}
