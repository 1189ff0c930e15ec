package coldfusion.util;

import java.util.HashMap;

/**
 * A synchronized cache: get() returns the stored value or the one fetch() makes (and keeps it).
 */
public abstract class Cache {

    private final HashMap map = new HashMap();

    /** stats: whether hits and misses are counted (they are not kept here). */
    public Cache(SoftCache.Stats stats) {
    }

    protected abstract Object fetch(Object key);

    public synchronized Object get(Object key) {
        Object value = map.get(key);
        if (value == null) {
            value = fetch(key);
            if (value != null) {
                map.put(key, value);
            }
        }
        return value;
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }
}
