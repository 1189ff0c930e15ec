package coldfusion.runtime;

import java.util.Map;

/**
 * Follows dotted names (a.b.c) through nested structs.
 */
public final class DotResolver {

    private DotResolver() {
    }

    /** The value at the end of the keys, creating the structs that are missing on the way (assignment side). */
    public static Object LhsResolve(Map container, String[] keys, int start, boolean preserveCase) {
        Object current = container;
        for (int i = start; i < keys.length; i++) {
            Map m = Cast._Map(current);
            Object next = m.get(keys[i]);
            if (next == null) {
                next = new Struct();
                m.put(preserveCase ? keys[i] : keys[i].toUpperCase(), next);
            }
            current = next;
        }
        return current;
    }

    public static Object resolveSplitNameInMap(Map container, String[] keys) {
        return resolveSplitNameInMap(container, keys, false);
    }

    /** The value at the end of the keys; a missing key throws UndefinedElementException, or gives null when safe. */
    public static Object resolveSplitNameInMap(Map container, String[] keys, boolean safe) {
        Object current = container;
        for (int i = 0; i < keys.length; i++) {
            Map m;
            try {
                m = Cast._Map(current);
            } catch (ClassCastException e) {
                throw new ScopeCastException();
            }
            Object next = m.get(keys[i]);
            if (next == null) {
                if (safe) {
                    return null;
                }
                UndefinedElementException ex = new UndefinedElementException(m, keys[i]);
                if (i > 0) {
                    ex.setBaseName(keys[i - 1]);
                }
                throw ex;
            }
            current = next;
        }
        return current;
    }

    /** 0: the first key is missing; 1: some keys exist; 2: the whole path exists. */
    public static int containsKey(Map container, String[] keys) {
        Object current = container;
        for (int i = 0; i < keys.length; i++) {
            if (!(current instanceof Map) || !((Map) current).containsKey(keys[i])) {
                return i == 0 ? 0 : 1;
            }
            current = ((Map) current).get(keys[i]);
        }
        return 2;
    }
}
