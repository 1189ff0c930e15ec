package coldfusion.cloud.aws;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.osgi.services.S3ModuleService;
import coldfusion.runtime.Struct;

/**
 * The AWS S3 module, as far as the cloud configurations reach it: it turns a stored
 * configuration into its typed configuration (no AWS S3 client).
 */
public class S3ModuleServiceImpl implements S3ModuleService {

    public AbstractCloudConfig getServiceConfig(Struct config) {
        return new S3ServiceConfig(config);
    }
}
