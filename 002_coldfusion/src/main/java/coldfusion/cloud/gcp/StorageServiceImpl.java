package coldfusion.cloud.gcp;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.osgi.services.StorageService;
import coldfusion.runtime.Struct;

/**
 * The GCP Storage module, as far as the cloud configurations reach it: it turns a stored
 * configuration into its typed configuration (no GCP Storage client).
 */
public class StorageServiceImpl implements StorageService {

    public AbstractCloudConfig getStorageConfig(Struct config) {
        return new StorageConfig(config);
    }
}
