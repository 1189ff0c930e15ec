package coldfusion.runtime;

import java.util.HashMap;

/**
 * The struct view of a query variable.
 */
public class QueryVector extends HashMap {
}
