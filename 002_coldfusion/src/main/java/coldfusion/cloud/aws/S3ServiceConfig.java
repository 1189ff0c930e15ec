package coldfusion.cloud.aws;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The typed configuration of the AWS S3 service.
 */
public class S3ServiceConfig extends AbstractCloudConfig {

    public S3ServiceConfig(Struct config) {
        super(config);
    }
}
