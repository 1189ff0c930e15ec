package coldfusion.server;

/**
 * The REST service, as the server starts and calls it.
 */
public interface JaxRsService {

    void start() throws ServiceException;
}
