package coldfusion.osgi.services;

/**
 * The service of the FTP module bundle, looked up in the OSGi container.
 */
public interface FTPService {
}
