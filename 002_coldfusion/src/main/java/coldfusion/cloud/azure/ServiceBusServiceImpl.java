package coldfusion.cloud.azure;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceBusService;

/**
 * The Azure Service Bus module, as far as the cloud configurations reach it: it turns a stored
 * configuration into its typed configuration (no Azure Service Bus client).
 */
public class ServiceBusServiceImpl implements ServiceBusService {

    public AbstractCloudConfig getServiceBusConfig(Struct config) {
        return new ServiceBusConfig(config);
    }
}
