package coldfusion.cloud.azure;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The typed configuration of the Azure Blob service.
 */
public class AzureBlobServiceConfig extends AbstractCloudConfig {

    public AzureBlobServiceConfig(Struct config) {
        super(config);
    }
}
