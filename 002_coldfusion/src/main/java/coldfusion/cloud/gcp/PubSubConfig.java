package coldfusion.cloud.gcp;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The typed configuration of the GCP Pub/Sub service.
 */
public class PubSubConfig extends AbstractCloudConfig {

    public PubSubConfig(Struct config) {
        super(config);
    }
}
