package coldfusion.server;

/**
 * The event gateway module, as the server starts and calls it.
 */
public interface EventGatewayService {

    void start() throws ServiceException;

    void stop() throws ServiceException;
}
