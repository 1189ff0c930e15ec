package coldfusion.runtime;

import java.util.List;

/**
 * Array helpers.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    public static int dimensionOf(Object a) {
        if (a instanceof FastArray) {
            return ((FastArray) a).getDimension();
        }
        return a instanceof List || (a != null && a.getClass().isArray()) ? 1 : 0;
    }

    /** Refuses a value that is not an array where a multi-dimensional array needs one. */
    public static void checkArrayAssignmentDimensionality(Object a, Object value) {
        if (dimensionOf(a) > 1 && !(value instanceof List)) {
            throw new ArrayDimensionException(dimensionOf(a));
        }
    }

    /** A copy of an array (arrays are values in CFML); nested arrays are copied too. */
    public static FastArray copy(FastArray a) {
        FastArray c = a instanceof Array ? new Array(a.getDimension()) : new FastArray(a.getDimension());
        c.typeName = a.typeName;
        for (Object o : a) {
            c.add(o instanceof FastArray ? copy((FastArray) o) : o);
        }
        return c;
    }

    public static class ArrayDimensionException extends ExpressionException {
        public int dimension;

        ArrayDimensionException(int dimension) {
            this.dimension = dimension;
        }
    }
}
