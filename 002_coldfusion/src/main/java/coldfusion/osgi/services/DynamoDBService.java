package coldfusion.osgi.services;

/**
 * The service of the DynamoDB module bundle, looked up in the OSGi container.
 */
public interface DynamoDBService {

    /** The typed configuration of this service built from a stored configuration struct; IllegalArgumentException for a bad field. */
    coldfusion.cloud.config.AbstractCloudConfig getDynamoDBConfig(coldfusion.runtime.Struct config);
}
