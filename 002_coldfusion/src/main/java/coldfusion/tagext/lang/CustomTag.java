package coldfusion.tagext.lang;

import coldfusion.runtime.NeoPageContext;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTagPermission;

import java.io.File;
import java.security.Permission;

/**
 * Handler of a custom tag called as cf_name: the template name.cfm beside the calling page, else in the
 * custom tag paths, run as cfmodule runs its template.
 */
public class CustomTag extends ModuleTag {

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

    protected File findTemplate() {
        String caller = ((NeoPageContext) pageContext).page.getPagePath();
        File beside = new File(new File(caller).getParentFile(), name + ".cfm");
        if (beside.isFile()) {
            return beside;
        }
        return ServiceFactory.getRuntimeService().resolveTemplateName(name, ".cfm");
    }

    protected String templateName() {
        return name + ".cfm";
    }

    public void release() {
        name = null;
        super.release();
    }
}
