package coldfusion.runtime;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

/**
 * Application-level helpers of a request: the application's mappings and its query cache choice.
 */
public class AppHelper {

    private static int maxQueryCount;

    private Struct applicationMappings;

    public Struct getApplicationMappings() {
        return applicationMappings;
    }

    public void setApplicationMappings(Struct mappings) {
        this.applicationMappings = mappings;
    }

    /** Resets the default query cache kept for pages outside an application. */
    public static void resetDefaultQueryCache() {
    }

    public static void setMaxQueryCount(int count, boolean force) {
        if (force || maxQueryCount == 0) {
            maxQueryCount = count;
        }
    }

    /** Whether queries are cached in the datasource service's own cache: the server's enableInternalQueryCache setting. */
    public static boolean useInternalQueryCache(ApplicationScope scope) {
        RuntimeService rs = ServiceFactory.getRuntimeService();
        return !(rs instanceof RuntimeServiceImpl) || ((RuntimeServiceImpl) rs).isInternalCacheForQueryEnabled();
    }

    /** The application's default query cache of the cache engine. */
    public static Object getDefaultCache(ApplicationScope scope) {
        return null;
    }
}
