package coldfusion.server;

/**
 * The metrics service, as the server starts and calls it.
 */
public interface MetricsService {

    void stop() throws ServiceException;

    void updateMetric(String name, int value);
}
