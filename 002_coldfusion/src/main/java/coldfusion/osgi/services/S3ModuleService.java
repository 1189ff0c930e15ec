package coldfusion.osgi.services;

/**
 * The service of the S3Module module bundle, looked up in the OSGi container.
 */
public interface S3ModuleService {

    /** The typed configuration of this service built from a stored configuration struct; IllegalArgumentException for a bad field. */
    coldfusion.cloud.config.AbstractCloudConfig getServiceConfig(coldfusion.runtime.Struct config);
}
