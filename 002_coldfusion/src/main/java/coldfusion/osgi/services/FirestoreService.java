package coldfusion.osgi.services;

/**
 * The service of the Firestore module bundle, looked up in the OSGi container.
 */
public interface FirestoreService {

    /** The typed configuration of this service built from a stored configuration struct; IllegalArgumentException for a bad field. */
    coldfusion.cloud.config.AbstractCloudConfig getFirestoreConfig(coldfusion.runtime.Struct config);
}
