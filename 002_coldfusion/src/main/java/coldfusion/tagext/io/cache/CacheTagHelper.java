/*
 * Keeps cache-engine settings in one static map from engine name to that engine's own key/value
 * map. Reads and writes go through methods synchronized on the class. setServerSetting creates an
 * engine's map on its first write, so the getters give an empty Struct or null for an engine never
 * written. The remaining methods return fixed results or do nothing.
 */
package coldfusion.tagext.io.cache;

import coldfusion.runtime.Struct;

import java.util.HashMap;
import java.util.Map;

/**
 * Server-wide settings of the cache engines, kept per engine (memcached, jcs, redis).
 */
public class CacheTagHelper {

    /**
     * All threads share this map; it is only touched inside synchronized methods, so the nested
     * maps need no lock of their own.
     */
    private static final Map settings = new HashMap();

    public static Map getCachingEngines() {
        return new HashMap();
    }

    public static synchronized Struct getCacheServerSettings(String engine) {
        // A new Struct is built on each call, so adding or removing keys in it leaves the stored
        // map unchanged.
        Struct s = new Struct();
        Map m = (Map) settings.get(engine);
        if (m != null) {
            s.putAll(m);
        }
        return s;
    }

    public static synchronized String getServerSetting(String key, String engine) {
        Map m = (Map) settings.get(engine);
        Object v = m == null ? null : m.get(key);
        // Values are stored as Object and turned to text on read: an Integer 11211 comes back as
        // "11211".
        return v == null ? null : v.toString();
    }

    public static synchronized void setServerSetting(String key, String engine, Object value) {
        Map m = (Map) settings.get(engine);
        if (m == null) {
            m = new HashMap();
            settings.put(engine, m);
        }
        m.put(key, value);
    }

    public static void setJCSClusterDsnName(String dsn, boolean createTables) {
    }

    public static String verifyMemcachedConnection(String server) {
        return null;
    }

    public static boolean isJCSClusterTablesCreated() {
        return false;
    }

    /** Removes the queries listed in the map (hash to CacheDetails) from their caches. */
    public static void purgeAllQueryCache(Map cachedQueries) {
    }
}
