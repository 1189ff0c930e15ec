package coldfusion.osgi.services;

/**
 * The service of the PostgreSQLDriver module bundle, looked up in the OSGi container.
 */
public interface PostgreSQLDriverService {
}
