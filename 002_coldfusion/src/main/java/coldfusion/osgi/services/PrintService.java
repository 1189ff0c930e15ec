package coldfusion.osgi.services;

/**
 * The service of the Print module bundle, looked up in the OSGi container.
 */
public interface PrintService {
}
