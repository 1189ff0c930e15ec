package coldfusion.cloud.aws;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The typed configuration of the AWS SQS service.
 */
public class SQSServiceConfig extends AbstractCloudConfig {

    public SQSServiceConfig(Struct config) {
        super(config);
    }
}
