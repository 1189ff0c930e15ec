package coldfusion.runtime;

import java.util.Iterator;

/**
 * A value spread (...) into arguments, arrays or structs.
 */
public interface CFIterable {

    Iterator iterator();

    /** Number of elements, -1 when not known. */
    int size();

    Object getObject();
}
