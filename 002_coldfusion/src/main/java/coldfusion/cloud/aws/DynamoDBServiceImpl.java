package coldfusion.cloud.aws;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.osgi.services.DynamoDBService;
import coldfusion.runtime.Struct;

/**
 * The AWS DynamoDB module, as far as the cloud configurations reach it: it turns a stored
 * configuration into its typed configuration (no AWS DynamoDB client).
 */
public class DynamoDBServiceImpl implements DynamoDBService {

    public AbstractCloudConfig getDynamoDBConfig(Struct config) {
        return new DynamoDBConfig(config);
    }
}
