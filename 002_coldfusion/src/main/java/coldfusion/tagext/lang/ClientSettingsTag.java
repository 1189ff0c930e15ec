/*
 * Declares cfclientsettings with a sandbox permission of that name and takes all its other tag
 * behavior unchanged from its superclasses.
 */
package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

/**
 * cfclientsettings (cfclient is not supported here).
 */
public class ClientSettingsTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfclientsettings");

    protected Permission getPermission() {
        return tp;
    }
}
