package coldfusion.cloud.aws;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The typed configuration of the AWS SNS service.
 */
public class SNSServiceConfig extends AbstractCloudConfig {

    public SNSServiceConfig(Struct config) {
        super(config);
    }
}
