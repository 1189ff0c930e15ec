package coldfusion.osgi.services;

/**
 * The service of the Presentation module bundle, looked up in the OSGi container.
 */
public interface PresentationService {
}
