package coldfusion.osgi.services;

/**
 * The service of the image module bundle, looked up in the OSGi container.
 */
public interface ImageService {

    Class getImageClass();
}
