package coldfusion.server;

/**
 * The AWS SNS module, as the server starts and calls it.
 */
public interface SNSService {

    /** The typed configuration of this service built from a stored configuration struct; IllegalArgumentException for a bad field. */
    coldfusion.cloud.config.AbstractCloudConfig getSNSServiceConfig(coldfusion.runtime.Struct config);
}
