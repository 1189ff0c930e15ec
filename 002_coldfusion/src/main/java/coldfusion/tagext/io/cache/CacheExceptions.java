package coldfusion.tagext.io.cache;

/**
 * Errors of the cache layer.
 */
public class CacheExceptions {

    public static class CacheNotFoundException extends RuntimeException {
    }
}
