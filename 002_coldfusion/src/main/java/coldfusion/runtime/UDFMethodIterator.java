package coldfusion.runtime;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * for (x in f): iterating a function gives the function itself, once.
 */
public class UDFMethodIterator implements Iterator {

    private UDFMethod method;

    public UDFMethodIterator(UDFMethod method) {
        this.method = method;
    }

    public boolean hasNext() {
        return method != null;
    }

    public Object next() {
        if (method == null)
            throw new NoSuchElementException();
        UDFMethod m = method;
        method = null;
        return m;
    }
}
