package coldfusion.server;

/**
 * The Azure Service Bus module, as the server starts and calls it.
 */
public interface ServiceBusService {

    /** The typed configuration of this service built from a stored configuration struct; IllegalArgumentException for a bad field. */
    coldfusion.cloud.config.AbstractCloudConfig getServiceBusConfig(coldfusion.runtime.Struct config);
}
