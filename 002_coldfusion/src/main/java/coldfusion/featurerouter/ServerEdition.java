package coldfusion.featurerouter;

/**
 * Thread pool defaults and limits of the server edition.
 */
public interface ServerEdition {

    int getPoolSizeLimitForAsync();

    int getPoolSizeLimitForCloudServices();

    int getDefaultCorePoolSize();

    int getDefaultMaxPoolSize();

    int getDefaultCloudServicesCorePoolSize();

    int getDefaultCloudServicesMaxPoolSize();

    int getDefaultGraphQLClientCorePoolSize();

    int getDefaultGraphQLClientMaxPoolSize();
}
