package coldfusion.tagext.lang;

import coldfusion.runtime.CfJspPage;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

/**
 * Handler of cfmodule: runs another template as a tag.
 */
public class ModuleTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfmodule");

    private CfJspPage template;

    protected Permission getPermission() {
        return tp;
    }

    public CfJspPage getTemplate() {
        return template;
    }
}
