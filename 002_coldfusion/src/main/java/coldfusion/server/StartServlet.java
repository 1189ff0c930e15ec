package coldfusion.server;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Starts the server when the web application starts and stops it when the web application stops.
 * The server root is the context parameter coldfusion.root: a path in the web application
 * (/WEB-INF/cfusion) or a folder of the file system.
 */
public class StartServlet extends HttpServlet {

    public static final String ROOT_PARAMETER = "coldfusion.root";

    private CFService service;

    public void init() throws ServletException {
        ServletContext context = getServletContext();
        String root = context.getInitParameter(ROOT_PARAMETER);
        String real = context.getRealPath(root);
        if (real != null && new File(real).isDirectory()) {
            root = real;
        }
        CFService cf = new WebAppCFService(new File(root).getAbsolutePath(), context);
        try {
            cf.start();
        } catch (Throwable t) {
            cf.stop();
            throw new ServletException(t);
        }
        service = cf;
    }

    public void destroy() {
        if (service != null) {
            service.stop();
            service = null;
        }
    }
}
