package coldfusion.filter;

import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.VariableScope;

/**
 * Runs a template on a request and shares the request's page context and scopes: the request's
 * first page gets a new VARIABLES scope, an included template runs within its includer's.
 */
public class CfincludeFilter {

    public void include(String path, FusionContext context) throws Throwable {
        include(path, context, new VariableScope());
    }

    public void include(String path, FusionContext context, VariableScope variables) throws Throwable {
        FusionContext old = FusionContext.setCurrent(context);
        try {
            CfJspPage page = TemplateClassLoader.newInstance(context.getServletContext(), path, variables);
            page.initialize(context.pageContext, null);
            page.registerUDFs();
            page.invoke(context);
        } finally {
            FusionContext.setCurrent(old);
        }
    }
}
