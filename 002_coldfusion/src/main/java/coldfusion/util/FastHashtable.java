package coldfusion.util;

import java.util.HashMap;

/**
 * A HashMap used across the runtime.
 */
public class FastHashtable extends HashMap {

    public FastHashtable() {
        super();
    }

    public FastHashtable(int initialCapacity) {
        super(initialCapacity);
    }
}
