package coldfusion.tagext.lang;

import coldfusion.filter.CfincludeFilter;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.io.File;
import java.security.Permission;
import java.util.Collections;

import javax.servlet.jsp.JspException;

/**
 * Handler of cfinclude: runs the template (resolved as the runtime resolves template paths, ram:// included)
 * on the current request through CfincludeFilter, within the VARIABLES scope of the page that includes it
 * (and the local scope of the function call that runs the include).
 */
public class IncludeTag extends GenericTag {
    private static final GenericTagPermission tp = new GenericTagPermission("cfinclude");

    private String template;

    @Override
    protected Permission getPermission() {
        return tp;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    @Override
    public void release() {
        this.template = null;
        super.release();
    }

    @Override
    public int doStartTag() throws JspException {
        onTagStart();
        File file = ServiceFactory.getRuntimeService().resolveTemplatePath(this.template);
        if (file == null) {
            throw new RuntimeServiceImpl.FileNotFoundException(Collections.singletonList(this.template));
        }
        try {
            new CfincludeFilter().include(file.getPath(), FusionContext.getCurrent(), ((NeoPageContext) pageContext).getVariableScope());
        } catch (RuntimeException | Error | JspException e) {
            throw e;
        } catch (Throwable t) {
            throw new JspException(t);
        }
        return SKIP_BODY;
    }
}
