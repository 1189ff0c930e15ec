package coldfusion.tagext.io;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

/**
 * cfoutput.
 */
public class OutputTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfoutput");

    protected Permission getPermission() {
        return tp;
    }
}
