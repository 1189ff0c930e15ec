package coldfusion.osgi.services;

/**
 * The service of the MySQLDriver module bundle, looked up in the OSGi container.
 */
public interface MySQLDriverService {
}
