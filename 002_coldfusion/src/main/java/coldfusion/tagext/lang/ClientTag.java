/*
 * Supplies only the cfclient sandbox permission and inherits all other tag behavior unchanged.
 */
package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

/**
 * cfclient (not supported here).
 */
public class ClientTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfclient");

    protected Permission getPermission() {
        return tp;
    }
}
