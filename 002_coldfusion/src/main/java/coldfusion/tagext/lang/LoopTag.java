package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.QueryLoop;

import java.security.Permission;

/**
 * cfloop query: its body runs once for each row of the query (the other loops are compiled in line).
 */
public class LoopTag extends QueryLoop {

    private static final GenericTagPermission tp = new GenericTagPermission("cfloop");

    protected Permission getPermission() {
        return tp;
    }
}
