package coldfusion.monitor.active;

/**
 * Monitoring view of the template and component caches.
 */
public class TemplateCacheMonitor {

    /** Clears the monitor's record of cached components. */
    public static void clearComponentCache() {
    }
}
