package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

/**
 * Handler of a tag brought in by cfimport (prefix:name).
 */
public class ImportedTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfimport");

    private String name;
    private String prefix;

    protected Permission getPermission() {
        return tp;
    }

    public String getName() {
        return name;
    }

    /** The tag's name, the URI of its library, the prefix it was imported under, and whether it is a CF tag. */
    public void setName(String name, String uri, String prefix, boolean isCFTag) {
        this.name = name;
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
