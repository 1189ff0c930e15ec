package coldfusion.server;

/**
 * The monitoring module, as the server starts and calls it.
 */
public interface MonitoringService {

    void start() throws ServiceException;

    void stop() throws ServiceException;

    void setStandaloneCF(boolean standalone);
}
