package coldfusion.server;

/**
 * The archive and deploy of settings, as the server starts and calls it.
 */
public interface ArchiveDeployService {

    void start() throws ServiceException;

    void stop() throws ServiceException;
}
