package coldfusion.server;

/**
 * The document (cfdocument) module, as the server starts and calls it.
 */
public interface DocumentService {

    void start() throws ServiceException;

    void stop() throws ServiceException;
}
