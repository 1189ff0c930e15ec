/*
 * Presents a Collection, a Map's values, an Object[] or any other single value as one sequence of
 * elements. elements() is worked out again on every iterator() and size() call, so both follow the
 * object's current contents. hasNext and next share one lazily made cursor, apart from the
 * iterators that iterator() returns.
 */
package coldfusion.runtime;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Iterates the elements of an array or the values of a struct (spread and destructuring).
 */
public class CFObjectIterable implements CFIterable {

    private final Object object;
    /**
     * Cursor behind hasNext and next; it is made on first use and never reset.
     */
    private Iterator it;

    public CFObjectIterable(Object object) {
        this.object = object;
    }

    private Collection elements() {
        if (object instanceof Collection) {
            return (Collection) object;
        }
        if (object instanceof Map) {
            return ((Map) object).values();
        }
        if (object instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) object);
        }
        // Any other value, null included, counts as a one-element sequence.
        return Collections.singletonList(object);
    }

    public Iterator iterator() {
        return elements().iterator();
    }

    public int size() {
        return elements().size();
    }

    public Object getObject() {
        return object;
    }

    public boolean hasNext() {
        if (it == null) {
            it = iterator();
        }
        return it.hasNext();
    }

    public Object next() {
        if (it == null) {
            it = iterator();
        }
        return it.next();
    }
}
