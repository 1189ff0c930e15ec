package coldfusion.server;

/**
 * The settings watch service, as the server starts and calls it.
 */
public interface WatchService {

    void start() throws ServiceException;

    void stop() throws ServiceException;

    void registerServices();
}
