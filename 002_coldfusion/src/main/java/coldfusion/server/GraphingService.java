package coldfusion.server;

/**
 * The charting module, as the server starts and calls it.
 */
public interface GraphingService {

    void start() throws ServiceException;

    void stop() throws ServiceException;
}
