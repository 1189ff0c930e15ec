package coldfusion.osgi.services;

/**
 * The service of the DB2Driver module bundle, looked up in the OSGi container.
 */
public interface DB2DriverService {
}
