package coldfusion.cloud.aws;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;
import coldfusion.server.SQSService;

/**
 * The AWS SQS module, as far as the cloud configurations reach it: it turns a stored
 * configuration into its typed configuration (no AWS SQS client).
 */
public class SQSServiceImpl implements SQSService {

    public AbstractCloudConfig getSQSServiceConfig(Struct config) {
        return new SQSServiceConfig(config);
    }
}
