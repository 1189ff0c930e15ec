package coldfusion.cloud.aws;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The typed configuration of the AWS Lambda service.
 */
public class LambdaServiceConfig extends AbstractCloudConfig {

    public LambdaServiceConfig(Struct config) {
        super(config);
    }
}
