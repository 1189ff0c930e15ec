package coldfusion.osgi.services;

/**
 * The service of the ApacheDerby module bundle, looked up in the OSGi container.
 */
public interface ApacheDerbyService {
}
