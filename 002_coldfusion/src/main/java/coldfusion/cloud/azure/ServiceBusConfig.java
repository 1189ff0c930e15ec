package coldfusion.cloud.azure;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The typed configuration of the Azure Service Bus service.
 */
public class ServiceBusConfig extends AbstractCloudConfig {

    public ServiceBusConfig(Struct config) {
        super(config);
    }
}
