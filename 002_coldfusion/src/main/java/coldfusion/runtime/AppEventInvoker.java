package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.io.File;
import java.util.Map;

/**
 * An application's Application.cfc, built on the request bound to this thread.
 */
public class AppEventInvoker {

    private final String cfcPath;

    public AppEventInvoker(String cfcPath) {
        this.cfcPath = cfcPath;
    }

    /** Builds the component (its pseudo-constructor runs) and returns its THIS scope. */
    public Map getThisScope() throws Throwable {
        return TemplateProxyFactory.resolveFile(FusionContext.getCurrent().pageContext, new File(cfcPath));
    }
}
