package coldfusion.featurerouter;

import coldfusion.server.ArchiveDeployService;
import coldfusion.server.ArchiveDeployServiceImpl;

import java.io.File;

/**
 * Creates the parts that depend on the server edition. This server has one
 * edition: pools default to 25 core and 50 maximum threads and have no limit.
 */
public class FeatureRouter {

    private static final FeatureRouter instance = new FeatureRouter();

    private final ServerEdition edition = new ServerEdition() {
        public int getPoolSizeLimitForAsync() { return Integer.MAX_VALUE; }
        public int getPoolSizeLimitForCloudServices() { return Integer.MAX_VALUE; }
        public int getDefaultCorePoolSize() { return 25; }
        public int getDefaultMaxPoolSize() { return 50; }
        public int getDefaultCloudServicesCorePoolSize() { return 25; }
        public int getDefaultCloudServicesMaxPoolSize() { return 50; }
        public int getDefaultGraphQLClientCorePoolSize() { return 25; }
        public int getDefaultGraphQLClientMaxPoolSize() { return 50; }
    };

    public static FeatureRouter getInstance() {
        return instance;
    }

    public ServerEdition getServerEdition() {
        return edition;
    }

    public ArchiveDeployService createArchiveDeployService(File config, String rootDir) {
        return new ArchiveDeployServiceImpl(config, rootDir);
    }
}
