package coldfusion.osgi.services;

/**
 * The service of the OracleDriver module bundle, looked up in the OSGi container.
 */
public interface OracleDriverService {
}
