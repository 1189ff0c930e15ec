package coldfusion.server;

import coldfusion.runtime.ProxyFactory;

/**
 * The .NET module, as the server starts and calls it.
 */
public interface DotNetService {

    void start() throws ServiceException;

    void stop() throws ServiceException;

    ProxyFactory getDotNetProxyFactory();
}
