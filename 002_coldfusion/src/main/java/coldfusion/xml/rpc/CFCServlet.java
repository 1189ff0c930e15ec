package coldfusion.xml.rpc;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

/**
 * The servlet of component (CFC) web services: hands requests to the web services module's
 * servlet, which the start sets when the module is installed.
 */
public class CFCServlet extends GenericServlet {

    private static CFCServlet instance;

    public Servlet cfAxisServlet;
    public Servlet cfAxis2Servlet;

    public static CFCServlet getCFCServlet() {
        return instance;
    }

    public void init() throws ServletException {
        instance = this;
    }

    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        if (cfAxisServlet == null) {
            throw new UnavailableException("axis");
        }
        cfAxisServlet.service(request, response);
    }
}
