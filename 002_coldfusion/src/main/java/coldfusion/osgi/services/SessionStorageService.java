package coldfusion.osgi.services;

/**
 * The service of the Redis session storage module bundle, looked up in the OSGi container.
 */
public interface SessionStorageService {

    void testConnection(String host, int port, String password, boolean cluster, boolean ssl, Object options);

    Object getRedisSessionStorage(String host, int port, String password, int timeout, String libDir);
}
