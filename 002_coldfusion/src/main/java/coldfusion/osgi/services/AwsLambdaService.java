package coldfusion.osgi.services;

/**
 * The service of the AwsLambda module bundle, looked up in the OSGi container.
 */
public interface AwsLambdaService {

    /** The typed configuration of this service built from a stored configuration struct; IllegalArgumentException for a bad field. */
    coldfusion.cloud.config.AbstractCloudConfig getLambdaServiceConfig(coldfusion.runtime.Struct config);
}
