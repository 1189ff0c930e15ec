package coldfusion.osgi.services;

/**
 * The service of the PDF module bundle, looked up in the OSGi container.
 */
public interface PDFService {
}
