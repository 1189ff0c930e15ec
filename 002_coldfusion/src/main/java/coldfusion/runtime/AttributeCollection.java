/*
 * Every String key is wrapped by Key.getInstance in get, put, containsKey, remove and putAll, so a
 * String and its matching Key reach one entry. Keys of other types pass through unchanged. keys()
 * turns the stored keys back into Strings through toString.
 */
package coldfusion.runtime;

import coldfusion.util.Key;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Attributes and metadata: String and Key names form one namespace that ignores case.
 */
public class AttributeCollection extends HashMap {

    /**
     * volatile, so a flag set by one thread is seen by other threads calling
     * isMetaDataInitialized.
     */
    private volatile boolean metadataInitialized;

    public AttributeCollection() {
        super();
    }

    /** From name/value pairs: kv[0]=kv[1], kv[2]=kv[3], ... */
    public AttributeCollection(Object[] kv) {
        super();
        // The test i + 1 < kv.length drops a trailing unpaired name: with five elements, kv[4] is
        // ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(kv[i], kv[i + 1]);
        }
    }

    public AttributeCollection(Object[] kv, Map more) {
        this(kv);
        if (more != null) {
            putAll(more);
        }
    }

    private static Object key(Object k) {
        return k instanceof String ? Key.getInstance((String) k) : k;
    }

    public Object get(Object k) {
        return super.get(key(k));
    }

    public Object put(Object k, Object v) {
        return super.put(key(k), v);
    }

    public boolean containsKey(Object k) {
        return super.containsKey(key(k));
    }

    public Object remove(Object k) {
        return super.remove(key(k));
    }

    public void putAll(Map m) {
        // Routed through put, so each incoming String key is converted too.
        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            put(e.getKey(), e.getValue());
        }
    }

    /** The names, as Strings. */
    public Enumeration keys() {
        Vector names = new Vector();
        for (Object k : keySet()) {
            names.add(k.toString());
        }
        return names.elements();
    }

    public boolean isMetaDataInitialized() {
        return metadataInitialized;
    }

    public void metadataInitialized() {
        metadataInitialized = true;
    }
}
