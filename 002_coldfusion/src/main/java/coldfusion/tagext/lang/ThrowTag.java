package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

/**
 * cfthrow.
 */
public class ThrowTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfthrow");

    protected Permission getPermission() {
        return tp;
    }
}
