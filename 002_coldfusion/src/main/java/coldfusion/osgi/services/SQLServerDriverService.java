package coldfusion.osgi.services;

/**
 * The service of the SQLServerDriver module bundle, looked up in the OSGi container.
 */
public interface SQLServerDriverService {
}
