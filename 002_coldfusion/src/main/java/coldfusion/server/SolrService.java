package coldfusion.server;

/**
 * The search module, as the server starts and calls it.
 */
public interface SolrService {

    void start() throws ServiceException;

    void stop() throws ServiceException;
}
