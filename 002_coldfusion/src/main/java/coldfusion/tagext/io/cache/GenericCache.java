package coldfusion.tagext.io.cache;

import java.util.Map;

/**
 * A cache of the cache engine the server is set to (the query cache when an application does not use the internal one).
 */
public interface GenericCache {

    Object get(CacheTO to, boolean quiet);

    Object get(CacheTO to, boolean quiet, Long cachedWithin);

    void put(CacheTO to, boolean quiet);

    void remove(CacheTO to);

    /** Counters of an entry: "cache_hitcount", "cache_misscount" (Long). */
    Map getMetadata(CacheTO to);
}
