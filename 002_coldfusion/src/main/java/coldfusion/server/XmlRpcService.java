package coldfusion.server;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;

/**
 * The web services (axis) module, as the server starts and calls it.
 */
public interface XmlRpcService {

    void start() throws ServiceException;

    void stop() throws ServiceException;

    void setClassPath(String classPath);

    Servlet initCFAxisServlet(ServletConfig config);

    Servlet initCFAxis2Servlet(ServletConfig config);
}
