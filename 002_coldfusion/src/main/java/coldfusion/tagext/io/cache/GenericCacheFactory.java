package coldfusion.tagext.io.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the caches of the configured cache engine (0 ehcache, 1 JCS, 2 redis, 3 memcached).
 * No external cache engine is part of this server: no cache is handed out.
 */
public class GenericCacheFactory {

    private static int cacheType;

    public static void resetCache(int type) {
    }

    public static void setCacheType(int type) {
        cacheType = type;
    }

    public static GenericCache getCache() {
        return null;
    }

    public static Map getCacheManagerMap() {
        return new HashMap();
    }

    public static GenericCache getServerWideCache() {
        return null;
    }
}
