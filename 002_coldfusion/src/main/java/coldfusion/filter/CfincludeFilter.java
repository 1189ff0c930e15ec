package coldfusion.filter;

import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.VariableScope;

/**
 * Runs a template on a request, as cfinclude does: the page gets a new VARIABLES scope and
 * shares the request's page context and scopes.
 */
public class CfincludeFilter {

    public void include(String path, FusionContext context) throws Throwable {
        FusionContext old = FusionContext.setCurrent(context);
        try {
            CfJspPage page = TemplateClassLoader.newInstance(context.getServletContext(), path, new VariableScope());
            page.initialize(context.pageContext, null);
            page.registerUDFs();
            page.invoke(context);
            page.pageContext.getOut().flush();
        } finally {
            FusionContext.setCurrent(old);
        }
    }
}
