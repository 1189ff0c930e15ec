package coldfusion.server;

/**
 * The datasource service, as the server starts and calls it.
 */
public interface DataSourceService {

    void stop() throws ServiceException;
}
