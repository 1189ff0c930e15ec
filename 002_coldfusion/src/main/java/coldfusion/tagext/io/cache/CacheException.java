package coldfusion.tagext.io.cache;

/**
 * A cache operation failed.
 */
public class CacheException extends RuntimeException {

    public CacheException() {
    }
}
