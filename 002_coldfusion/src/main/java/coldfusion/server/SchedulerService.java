package coldfusion.server;

/**
 * The task scheduler, as the server starts and calls it.
 */
public interface SchedulerService {

    void start() throws ServiceException;

    void stop() throws ServiceException;
}
