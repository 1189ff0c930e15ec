package coldfusion;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * The engine's page servlet. Work done outside a request (REST application
 * initialisation) runs its pages on this servlet's context.
 */
public class CfmServlet extends HttpServlet {

    private static CfmServlet instance;

    public static CfmServlet getCfmServlet() {
        return instance;
    }

    public void init() throws ServletException {
        instance = this;
    }
}
