package coldfusion.cloud.config;

/**
 * The typed configuration of one cloud service, known by its alias.
 */
public abstract class AbstractCloudConfig {

    private String configAlias;

    public String getConfigAlias() {
        return configAlias;
    }

    public void setConfigAlias(String configAlias) {
        this.configAlias = configAlias;
    }
}
