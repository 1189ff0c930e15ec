package coldfusion.osgi.services;

/**
 * The service of the SybaseDriver module bundle, looked up in the OSGi container.
 */
public interface SybaseDriverService {
}
