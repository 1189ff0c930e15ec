package coldfusion.tagext.io;

import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.QueryLoop;

import java.security.Permission;

/**
 * cfoutput; with query, its body runs once for each row of the query.
 */
public class OutputTag extends QueryLoop {

    private static final GenericTagPermission tp = new GenericTagPermission("cfoutput");

    protected Permission getPermission() {
        return tp;
    }
}
