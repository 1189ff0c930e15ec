package coldfusion.tagext.lang;

import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTagPermission;

import java.io.File;
import java.security.Permission;

/**
 * Handler of a tag brought in by cfimport (prefix:name): the template name.cfm in the folder the taglib
 * names (relative to the calling page), run as cfmodule runs its template.
 */
public class ImportedTag extends CustomTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfimport");

    private String name;
    private String prefix;
    private String uri;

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
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    protected File findTemplate() {
        return ServiceFactory.getRuntimeService().resolveTemplatePath(uri + "/" + name + ".cfm");
    }

    protected String templateName() {
        return uri + "/" + name + ".cfm";
    }

    public void release() {
        name = null;
        prefix = null;
        uri = null;
        super.release();
    }
}
