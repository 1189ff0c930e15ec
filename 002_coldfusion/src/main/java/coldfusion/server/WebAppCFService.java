package coldfusion.server;

import coldfusion.log.CFLogs;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.util.RB;

import javax.servlet.ServletContext;

/**
 * The server as a web application: CFService over a server root, with the runtime settings of
 * lib/neo-runtime.xml and metrics totalled in memory.
 */
public class WebAppCFService extends CFService {

    public WebAppCFService(String rootPath, ServletContext context) {
        super(rootPath, context);
    }

    public void setupMetrics() {
        ServiceFactory.setMetricsService(new MetricsServiceImpl());
    }

    public void setupRuntime() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "runtime"));
        ServletContext context = getContext();
        RuntimeServiceImpl rs = new RuntimeServiceImpl(getFile("neo-runtime.xml"), getRoot(),
                context.getServerInfo(), context.getContextPath());
        rs.start();
        ServiceFactory.setRuntimeService(rs);
    }
}
