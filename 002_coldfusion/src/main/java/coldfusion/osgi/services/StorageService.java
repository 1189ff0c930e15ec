package coldfusion.osgi.services;

/**
 * The service of the Storage module bundle, looked up in the OSGi container.
 */
public interface StorageService {

    /** The typed configuration of this service built from a stored configuration struct; IllegalArgumentException for a bad field. */
    coldfusion.cloud.config.AbstractCloudConfig getStorageConfig(coldfusion.runtime.Struct config);
}
