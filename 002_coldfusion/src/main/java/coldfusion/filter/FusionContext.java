package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;

import java.util.Map;

/**
 * The request being run on this thread: its page context, the path of the page
 * running now, its application and the value the last page returned.
 */
public class FusionContext {

    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    public NeoPageContext pageContext;
    public Object returnValue;

    private String pagePath;
    private String applicationName;
    private boolean useMappings;
    private boolean memberFuncCallInProcess;

    public static FusionContext getCurrent() {
        return current.get();
    }

    /** Binds a request context to this thread (null unbinds); returns the one bound before. */
    public static FusionContext setCurrent(FusionContext context) {
        FusionContext old = current.get();
        if (context == null) {
            current.remove();
        } else {
            current.set(context);
        }
        return old;
    }

    /** Whether null is kept as a value; this runtime does not keep nulls. */
    public static boolean isPreserveNullValues() {
        return false;
    }

    /** Whether struct keys keep their case when serialized; this runtime upper-cases them. */
    public static boolean getPreserveCaseForSerialize() {
        return false;
    }

    public String getPagePath() {
        return pagePath;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    /** Threads started by this request (cfthread) that still run. */
    public int getSpawnedThreadCount() {
        return 0;
    }

    /** Whether the request came in as a remote component call. */
    public boolean isRemoting() {
        return false;
    }

    /** Name of the cfthread running this code, null on the request thread. */
    public String getCurrentUserThreadName() {
        return null;
    }

    public boolean isUnderModuleTag() {
        return false;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public boolean setUseMappings(boolean useMappings) {
        boolean old = this.useMappings;
        this.useMappings = useMappings;
        return old;
    }

    /** Arrays are passed by value (copied on assignment). */
    public boolean isPassArrayByReference() {
        return false;
    }

    public boolean isMemberFuncCallInProcess() {
        return memberFuncCallInProcess;
    }

    public void setMemberFuncCallInProcess(boolean inProcess) {
        this.memberFuncCallInProcess = inProcess;
    }

    /** Mappings the application declares; none without an application. */
    public Map getApplicationCustomMappings() {
        return null;
    }

    /** The request's hidden scopes by name ("Application" is the APPLICATION scope). */
    public Map hiddenScope;

    private javax.servlet.ServletContext servletContext;
    private javax.servlet.http.HttpServletRequest request;
    private coldfusion.runtime.AppHelper appHelper;

    public void setServletObjects(javax.servlet.Servlet servlet, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) {
        this.servletContext = servlet.getServletConfig().getServletContext();
        this.request = request;
        this.servlet = servlet;
        this.response = response;
    }

    private javax.servlet.Servlet servlet;
    private javax.servlet.http.HttpServletResponse response;

    /** Starts the request on the servlet objects: a page context writing to the response, with new request-wide scopes. */
    public void SymTab_initForRequest(boolean needsSession) throws java.io.IOException {
        pageContext = new NeoPageContext(getServletContext(), null, null, this);
        pageContext.initialize(servlet, request, response, null, needsSession, 0, true);
    }

    public javax.servlet.ServletContext getServletContext() {
        if (servletContext == null && pageContext != null) {
            return pageContext.getServletContext();
        }
        return servletContext;
    }

    public javax.servlet.http.HttpServletRequest getRequest() {
        if (request == null && pageContext != null) {
            return (javax.servlet.http.HttpServletRequest) pageContext.getRequest();
        }
        return request;
    }

    /** A virtual path mapped to a file path through the application's and the server's mappings. */
    public String getRealPath(String path) {
        return ((coldfusion.runtime.RuntimeServiceImpl) coldfusion.server.ServiceFactory.getRuntimeService()).getRealPath(getServletContext(), path);
    }

    public coldfusion.runtime.AppHelper getAppHelper() {
        return appHelper;
    }

    /** The settings of the current request's application, or null outside an application. */
    public static coldfusion.runtime.ApplicationSettings getApplicationSettings() {
        FusionContext ctx = getCurrent();
        if (ctx == null || ctx.getApplicationName() == null) {
            return null;
        }
        return coldfusion.runtime.ApplicationScopeTracker.getApplicationScope(ctx.getApplicationName()).getApplicationSettings();
    }

    private coldfusion.security.SecureTable secureTable;

    /** The cflogin state of the request, null when nobody logged in. */
    public coldfusion.security.SecureTable getSecureTable() {
        return secureTable;
    }

    public void setSecureTable(coldfusion.security.SecureTable secureTable) {
        this.secureTable = secureTable;
    }

    /** The APPLICATION scope of the current request's application, or null outside an application. */
    public static coldfusion.runtime.ApplicationScope getApplicationScope() {
        FusionContext ctx = getCurrent();
        if (ctx == null || ctx.getApplicationName() == null) {
            return null;
        }
        return coldfusion.runtime.ApplicationScopeTracker.getApplicationScope(ctx.getApplicationName());
    }
}
