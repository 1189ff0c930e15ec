package coldfusion.cloud.gcp;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The typed configuration of the GCP Storage service.
 */
public class StorageConfig extends AbstractCloudConfig {

    public StorageConfig(Struct config) {
        super(config);
    }
}
