package coldfusion.cloud.gcp;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The typed configuration of the GCP Firestore service.
 */
public class FirestoreConfig extends AbstractCloudConfig {

    public FirestoreConfig(Struct config) {
        super(config);
    }
}
