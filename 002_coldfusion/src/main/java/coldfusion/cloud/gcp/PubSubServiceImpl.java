package coldfusion.cloud.gcp;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.osgi.services.PubSubService;
import coldfusion.runtime.Struct;

/**
 * The GCP Pub/Sub module, as far as the cloud configurations reach it: it turns a stored
 * configuration into its typed configuration (no GCP Pub/Sub client).
 */
public class PubSubServiceImpl implements PubSubService {

    public AbstractCloudConfig getPubSubConfig(Struct config) {
        return new PubSubConfig(config);
    }
}
