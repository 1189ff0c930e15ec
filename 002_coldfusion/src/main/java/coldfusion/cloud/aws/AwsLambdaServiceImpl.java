package coldfusion.cloud.aws;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.osgi.services.AwsLambdaService;
import coldfusion.runtime.Struct;

/**
 * The AWS Lambda module, as far as the cloud configurations reach it: it turns a stored
 * configuration into its typed configuration (no AWS Lambda client).
 */
public class AwsLambdaServiceImpl implements AwsLambdaService {

    public AbstractCloudConfig getLambdaServiceConfig(Struct config) {
        return new LambdaServiceConfig(config);
    }
}
