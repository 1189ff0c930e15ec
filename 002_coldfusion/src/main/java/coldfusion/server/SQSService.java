package coldfusion.server;

/**
 * The AWS SQS module, as the server starts and calls it.
 */
public interface SQSService {

    /** The typed configuration of this service built from a stored configuration struct; IllegalArgumentException for a bad field. */
    coldfusion.cloud.config.AbstractCloudConfig getSQSServiceConfig(coldfusion.runtime.Struct config);
}
