/*
 * Deep-copies nested maps and lists by recursion, rebuilding each map as a Struct and each list as
 * an Array. Any other value is returned as is, so leaf values are shared between the original and
 * the copy.
 */
package coldfusion.runtime;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Deep copies of CFML values (structs and arrays; other values are shared).
 */
public final class ObjectDuplicator {

    private ObjectDuplicator() {
    }

    public static Object duplicate(Object o) throws IllegalAccessException {
        // A TemplateProxy is not rebuilt; it reaches the last return and comes back as the same
        // object.
        if (o instanceof Map && !(o instanceof TemplateProxy)) {
            Map copy = new Struct();
            for (Iterator i = ((Map) o).entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                copy.put(e.getKey(), duplicate(e.getValue()));
            }
            return copy;
        }
        if (o instanceof List) {
            // A FastArray keeps its dimension count, and any other List becomes an Array built
            // with 1.
            FastArray copy = o instanceof FastArray ? new Array(((FastArray) o).getDimension()) : new Array(1);
            for (Object e : (List) o) {
                copy.add(duplicate(e));
            }
            return copy;
        }
        return o;
    }
}
