package coldfusion.cloud.aws;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The typed configuration of the AWS DynamoDB service.
 */
public class DynamoDBConfig extends AbstractCloudConfig {

    public DynamoDBConfig(Struct config) {
        super(config);
    }
}
