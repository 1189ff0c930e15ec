package coldfusion.cloud.aws;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;
import coldfusion.server.SNSService;

/**
 * The AWS SNS module, as far as the cloud configurations reach it: it turns a stored
 * configuration into its typed configuration (no AWS SNS client).
 */
public class SNSServiceImpl implements SNSService {

    public AbstractCloudConfig getSNSServiceConfig(Struct config) {
        return new SNSServiceConfig(config);
    }
}
