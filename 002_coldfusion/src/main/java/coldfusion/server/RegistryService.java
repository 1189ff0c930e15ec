package coldfusion.server;

/**
 * The registry (cfregistry) service, as the server starts and calls it.
 */
public interface RegistryService {

    void start() throws ServiceException;

    void stop() throws ServiceException;
}
