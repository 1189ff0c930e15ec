package coldfusion.runtime;

import coldfusion.server.ServiceException;

/**
 * The client variable storage service.
 */
public interface ClientScopeService {

    void start() throws ServiceException;

    void stop() throws ServiceException;
}
