package coldfusion.cloud.gcp;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.osgi.services.FirestoreService;
import coldfusion.runtime.Struct;

/**
 * The GCP Firestore module, as far as the cloud configurations reach it: it turns a stored
 * configuration into its typed configuration (no GCP Firestore client).
 */
public class FirestoreServiceImpl implements FirestoreService {

    public AbstractCloudConfig getFirestoreConfig(Struct config) {
        return new FirestoreConfig(config);
    }
}
