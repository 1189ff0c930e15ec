package coldfusion.server;

/**
 * The debugging module, as the server starts and calls it.
 */
public interface DebuggingService {

    void start() throws ServiceException;

    void stop() throws ServiceException;

    boolean isDeveloperEnabled();

    boolean isRobustEnabled();

    /** Whether debugging output is collected for requests; no without a debugging module. */
    default boolean isEnabled() {
        return false;
    }

    /** The debugger that records the request's events; none without a debugging module. */
    default Debugger getDebugger() {
        return null;
    }
}
