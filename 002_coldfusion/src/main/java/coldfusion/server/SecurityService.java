package coldfusion.server;

/**
 * The security service, as the server starts and calls it.
 */
public interface SecurityService {

    void start() throws ServiceException;

    void stop() throws ServiceException;

    void loadSecureProfileHelper() throws Exception;

    /** Throws unless the current request is an authenticated administrator's. */
    void authenticateAdmin();
}
