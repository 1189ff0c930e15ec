package coldfusion.runtime;

import java.util.ArrayList;

/**
 * A CFML array of one or more dimensions; typeName, when set, is the type its elements must have.
 */
public class FastArray extends ArrayList {

    public String typeName;
    private final int dimension;

    public FastArray() {
        this(1);
    }

    public FastArray(int dimension) {
        super();
        this.dimension = dimension;
    }

    public int getDimension() {
        return dimension;
    }

    /** Refuses an element that is not of the array's type (typed arrays: numeric, string, boolean, struct, array). */
    public void validateElementType(Object value) {
        if (typeName == null || typeName.length() == 0 || typeName.equalsIgnoreCase("any")) {
            return;
        }
        boolean ok;
        if (typeName.equalsIgnoreCase("numeric")) {
            ok = Cast._double(value, false, false) != null;
        } else if (typeName.equalsIgnoreCase("string")) {
            ok = value instanceof String || value instanceof Number;
        } else if (typeName.equalsIgnoreCase("boolean")) {
            ok = value instanceof Boolean || CfJspPage.internalIsBoolean(value);
        } else if (typeName.equalsIgnoreCase("struct")) {
            ok = value instanceof java.util.Map;
        } else if (typeName.equalsIgnoreCase("array")) {
            ok = value instanceof java.util.List;
        } else {
            ok = true;
        }
        if (!ok) {
            throw new InvalidArgumentTypeException("value", "array", typeName);
        }
    }
}
