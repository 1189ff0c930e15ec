package coldfusion.license.UsageAnalytics.utils;

/**
 * Whether the machine is a cloud instance, for the activation request.
 */
public class CloudInfo {

    private final boolean cloud;
    private final String description;

    public CloudInfo(boolean cloud, String description) {
        this.cloud = cloud;
        this.description = description;
    }

    public boolean isCloud() {
        return cloud;
    }

    public String getCloudDescription() {
        return description;
    }
}
