package coldfusion.cloud.azure;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.osgi.services.AzureBlobModuleService;
import coldfusion.runtime.Struct;

/**
 * The Azure Blob module, as far as the cloud configurations reach it: it turns a stored
 * configuration into its typed configuration (no Azure Blob client).
 */
public class AzureBlobModuleServiceImpl implements AzureBlobModuleService {

    public AbstractCloudConfig getServiceConfig(Struct config) {
        return new AzureBlobServiceConfig(config);
    }
}
