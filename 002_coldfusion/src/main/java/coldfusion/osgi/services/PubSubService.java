package coldfusion.osgi.services;

/**
 * The service of the PubSub module bundle, looked up in the OSGi container.
 */
public interface PubSubService {

    /** The typed configuration of this service built from a stored configuration struct; IllegalArgumentException for a bad field. */
    coldfusion.cloud.config.AbstractCloudConfig getPubSubConfig(coldfusion.runtime.Struct config);
}
