package coldfusion;

import coldfusion.compiler.NeoTranslator;
import coldfusion.filter.CfincludeFilter;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The engine's page servlet: compiles and runs the .cfm page a request names,
 * and creates the component a .cfc request names (calling its remote method
 * when the request gives one). Work done outside a request (REST application
 * initialisation) runs its pages on this servlet's context.
 */
public class CfmServlet extends HttpServlet {

    private static CfmServlet instance;

    static {
        // pages are compiled by the CFML translator, from the time this servlet's class is loaded
        TemplateClassLoader.setTranslator(NeoTranslator::translate);
    }

    public static CfmServlet getCfmServlet() {
        return instance;
    }

    public void init() throws ServletException {
        instance = this;
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        FusionContext context = new FusionContext();
        context.setServletObjects(this, request, response);
        FusionContext old = FusionContext.setCurrent(context);
        try {
            String uri = request.getServletPath();
            String path = context.getRealPath(uri);
            if (path == null || !new File(path).isFile()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, uri);
                return;
            }
            response.setContentType("text/html;charset=UTF-8");
            context.SymTab_initForRequest(false);
            try {
                if (uri.toLowerCase().endsWith(".cfc")) {
                    component(context, new File(path), request);
                } else {
                    new CfincludeFilter().include(path, context);
                }
                context.pageContext.getOut().flush();
            } catch (Throwable t) {
                if (NeoException.unwrap(t) instanceof AbortException) {
                    // cfabort: the request ends with what the page wrote
                    context.pageContext.getOut().flush();
                } else {
                    error(response, t);
                }
            }
        } finally {
            FusionContext.setCurrent(old);
        }
    }

    /** The component of the file, created; its remote method named by the request's "method" parameter called, its result written. */
    private void component(FusionContext context, File file, HttpServletRequest request) throws Throwable {
        TemplateProxy proxy = TemplateProxyFactory.resolveFile(context.pageContext, file);
        String method = request.getParameter("method");
        if (method == null) {
            return;
        }
        Object udf = proxy.get(method);
        if (!(udf instanceof UDFMethod) || !"remote".equalsIgnoreCase(String.valueOf(((Map) ((UDFMethod) udf).getMetadata()).get("ACCESS")))) {
            throw new TemplateProxy.InvalidRemoteAccessException(method, proxy.getName());
        }
        Map args = new Struct();
        for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (!name.equalsIgnoreCase("method")) {
                args.put(name, request.getParameter(name));
            }
        }
        Object result = proxy.invoke(method, args, context.pageContext);
        if (result != null) {
            context.pageContext.getOut().write(Cast._String(result));
        }
    }

    /** An error the page raised or the parser found: status 500 and its message as text. */
    private static void error(HttpServletResponse response, Throwable t) throws IOException {
        t = NeoException.unwrap(t);
        String message = t.getMessage() != null ? t.getMessage() : t.toString();
        if (!response.isCommitted()) {
            response.resetBuffer();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/plain;charset=UTF-8");
        } else {
            // the response is already typed as HTML: the message goes in as text
            message = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
        response.getWriter().write(message);
    }
}
