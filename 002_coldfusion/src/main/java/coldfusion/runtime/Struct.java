/*
 * Makes a HashMap match String and Key keys regardless of case. The spellings map sends each
 * upper-cased key to the one spelling held in the underlying map. get, containsKey and remove
 * resolve a key through stored first, and put keeps both maps in step. Keys of any other type act
 * as plain HashMap keys.
 */
package coldfusion.runtime;

import coldfusion.util.Key;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A CFML struct: keys are Strings that match regardless of case; a key keeps
 * the spelling it was last put with.
 */
public class Struct extends HashMap {

    /**
     * Upper-cased key to the spelling held in the underlying map; at most one spelling is held for
     * each upper-cased key.
     */
    private final HashMap<String, Object> spellings = new HashMap<String, Object>();

    public Struct() {
        super();
    }

    public Struct(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * After put("Name", x), get("NAME") resolves to "Name"; a key never put falls back to its own
     * toString, and a key of any other type is used unchanged.
     */
    private Object stored(Object k) {
        if (k instanceof String || k instanceof Key) {
            Object s = spellings.get(k.toString().toUpperCase());
            return s != null ? s : k.toString();
        }
        return k;
    }

    public Object get(Object k) {
        return super.get(stored(k));
    }

    public boolean containsKey(Object k) {
        return super.containsKey(stored(k));
    }

    public boolean keyExists(Object k) {
        return containsKey(k);
    }

    /**
     * Example: put("Name", 1) then put("NAME", 2) removes the "Name" entry (oldValue 1), records
     * NAME as the spelling, and returns 1 because super.put found no "NAME" entry.
     */
    public Object put(Object k, Object value) {
        if (k instanceof String || k instanceof Key) {
            String name = k.toString();
            String upper = name.toUpperCase();
            Object old = spellings.get(upper);
            Object oldValue = null;
            if (old != null && !old.equals(name)) {
                oldValue = super.remove(old);
            }
            spellings.put(upper, name);
            Object prev = super.put(name, value);
            return prev != null ? prev : oldValue;
        }
        return super.put(k, value);
    }

    public Object remove(Object k) {
        // The stored spelling must be read before its spellings entry is dropped, because stored
        // looks it up there.
        Object s = stored(k);
        if (k instanceof String || k instanceof Key) {
            spellings.remove(k.toString().toUpperCase());
        }
        return super.remove(s);
    }

    public void putAll(Map m) {
        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Going through put makes the case folding apply to each incoming key.
            put(e.getKey(), e.getValue());
        }
    }

    public void clear() {
        spellings.clear();
        super.clear();
    }

    /** A deep copy: nested structs and arrays copied too. */
    public Object duplicate() throws IllegalAccessException {
        return deepClone(true);
    }

    /** A copy; with deep, nested maps are copied as Structs and nested lists as copies. */
    public Object deepClone(boolean deep) {
        Struct copy = new Struct();
        for (Iterator i = entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Entries go through put, so the copy builds its own spellings.
            copy.put(e.getKey(), deep ? deepCopy(e.getValue()) : e.getValue());
        }
        return copy;
    }

    /**
     * Plain Maps come back as Structs, so their keys then match regardless of case; Lists come
     * back as ArrayLists; any other value is shared, not copied.
     */
    private static Object deepCopy(Object v) {
        if (v instanceof Struct) {
            return ((Struct) v).deepClone(true);
        }
        if (v instanceof Map) {
            Struct s = new Struct();
            for (Iterator i = ((Map) v).entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                s.put(e.getKey(), deepCopy(e.getValue()));
            }
            return s;
        }
        if (v instanceof java.util.List) {
            java.util.List l = new java.util.ArrayList();
            for (Iterator i = ((java.util.List) v).iterator(); i.hasNext();) {
                l.add(deepCopy(i.next()));
            }
            return l;
        }
        return v;
    }

    /** The keys as they were put (their case kept). */
    public java.util.Set<String> caseHandledKeySet() {
        // A snapshot: later changes to the struct do not show in it.
        return new java.util.LinkedHashSet<String>(keySet());
    }
}
