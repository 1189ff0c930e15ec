package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

/**
 * Handler of a custom tag called as cf_name.
 */
public class CustomTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfmodule");

    private String name;

    protected Permission getPermission() {
        return tp;
    }

    public String getName() {
        return name;
    }

    /** The tag's name and the URI of its library. */
    public void setName(String name, String uri) {
        this.name = name;
    }
}
