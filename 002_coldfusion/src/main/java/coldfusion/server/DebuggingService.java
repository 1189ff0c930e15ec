package coldfusion.server;

/**
 * The debugging module, as the server starts and calls it.
 */
public interface DebuggingService {

    void start() throws ServiceException;

    void stop() throws ServiceException;

    boolean isDeveloperEnabled();

    boolean isRobustEnabled();
}
