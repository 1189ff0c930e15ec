package coldfusion.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache of a limited number of entries that drops the least recently used one when full.
 * A miss asks fetch for the value (null: nothing is cached).
 */
public abstract class LruCache {

    private int size = 100;

    private final LinkedHashMap map = new LinkedHashMap(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > size;
        }
    };

    protected abstract Object fetch(Object key);

    public synchronized Object get(Object key) {
        Object v = map.get(key);
        if (v == null) {
            v = fetch(key);
            if (v != null) {
                map.put(key, v);
            }
        }
        return v;
    }

    public synchronized Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public synchronized Object remove(Object key) {
        return map.remove(key);
    }

    public synchronized List keys() {
        return new ArrayList(map.keySet());
    }

    public synchronized void clear() {
        map.clear();
    }

    /** The most entries kept; extra ones are dropped, least recently used first. */
    public synchronized void setSize(int size) {
        this.size = size;
        List keys = new ArrayList(map.keySet());
        for (int i = 0; i < keys.size() - size; i++) {
            map.remove(keys.get(i));
        }
    }
}
