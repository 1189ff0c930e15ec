package coldfusion.osgi.services;

/**
 * The service of the caching module bundle, looked up in the OSGi container.
 */
public interface CachingService {

    void testConnection(String host, int port, String password, boolean cluster, boolean ssl);
}
