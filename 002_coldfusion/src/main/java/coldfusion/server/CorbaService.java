package coldfusion.server;

import coldfusion.runtime.ProxyFactory;
import java.util.Map;

/**
 * The CORBA module, as the server starts and calls it.
 */
public interface CorbaService {

    ProxyFactory getCorbaProxyFactory();

    void initialize(Map settings);
}
