package coldfusion.osgi.services;

/**
 * The service of the SequeLinkDriver module bundle, looked up in the OSGi container.
 */
public interface SequeLinkDriverService {
}
