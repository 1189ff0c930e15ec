package coldfusion.util;

/**
 * Cache settings shared by the runtime caches.
 */
public class SoftCache {

    /** Whether a cache keeps hit/miss statistics. */
    public enum Stats { TRUE, FALSE }
}
