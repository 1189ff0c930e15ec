/*
 * Wraps each String key in a CaseKey before HashMap sees it, so get, put, containsKey and remove
 * find a key whatever its case; keys of other types pass through unchanged.
 */
package coldfusion.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map whose String keys match regardless of case (stored as CaseKey).
 */
public class CaseInsensitiveMap extends HashMap {

    public CaseInsensitiveMap() {
        super();
    }

    /**
     * A new CaseKey is built for every String on every call. Lookups depend on its case-folded
     * equals and hashCode, not on identity.
     */
    private static Object key(Object k) {
        return k instanceof String ? CaseKey.getInstance((String) k) : k;
    }

    public Object get(Object k) {
        return super.get(key(k));
    }

    /**
     * If an equal key is already stored, HashMap keeps that key object, so the first spelling
     * stays and only the value changes.
     */
    public Object put(Object k, Object v) {
        return super.put(key(k), v);
    }

    public boolean containsKey(Object k) {
        return super.containsKey(key(k));
    }

    public Object remove(Object k) {
        return super.remove(key(k));
    }

    /**
     * Each entry goes through this class's put, so String keys are wrapped just as they would be
     * in a single put.
     */
    public void putAll(Map m) {
        for (Object o : m.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            put(e.getKey(), e.getValue());
        }
    }
}
