package coldfusion.centralconfig.client;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

/**
 * Reloads the server's settings after the central configuration server switched version or environment.
 */
public class CentralConfigRefreshServlet {

    /** The runtime and datasource services read their settings again (pulled from the configuration server). */
    public static void reloadAllModules() {
        Object[] services = {ServiceFactory.getRuntimeService(), ServiceFactory.getDataSourceService()};
        for (int i = 0; i < services.length; i++) {
            if (services[i] instanceof ServiceBase) {
                try {
                    ((ServiceBase) services[i]).load();
                } catch (ServiceException e) {
                    CFLogs.SERVER_LOG.error(e);
                }
            }
        }
    }
}
