package coldfusion.osgi.services;

/**
 * The service of the InformixDriver module bundle, looked up in the OSGi container.
 */
public interface InformixDriverService {
}
