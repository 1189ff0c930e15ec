package coldfusion.runtime.dotnet;

import coldfusion.runtime.ProxyFactory;
import coldfusion.server.DotNetService;

import java.io.File;

/**
 * The .NET service. Calling .NET objects is not part of this server: the service starts and
 * stops, and has no proxy factory to give.
 */
public class DotNetServiceImpl implements DotNetService {

    public DotNetServiceImpl(File config) {
    }

    public void start() {
    }

    public void stop() {
    }

    public ProxyFactory getDotNetProxyFactory() {
        throw new UnsupportedOperationException(".NET");
    }
}
