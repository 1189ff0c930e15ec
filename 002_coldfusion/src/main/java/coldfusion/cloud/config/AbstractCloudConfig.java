package coldfusion.cloud.config;

import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

/**
 * The typed configuration of one cloud service, known by its alias.
 * A vendor module builds it from a stored configuration struct: "alias" (required) and
 * "numRetries" (optional, a whole number, kept as maxNumberOfRetries).
 * A bad field gives an IllegalArgumentException that names the field.
 */
public abstract class AbstractCloudConfig {

    private String configAlias;
    private Integer maxNumberOfRetries;

    protected AbstractCloudConfig(Struct config) {
        configAlias = FieldTypecastUtil.INSTANCE.getStringProperty(config.get("alias"));
        if (configAlias == null || configAlias.trim().isEmpty()) {
            throw new IllegalArgumentException(RB.getString(AbstractCloudConfig.class, "requiredField", "alias"));
        }
        Object retries = config.get("numRetries");
        if (retries != null) {
            maxNumberOfRetries = FieldTypecastUtil.INSTANCE.getIntegerProperty(retries, "maxNumberOfRetries");
        }
    }

    public String getConfigAlias() {
        return configAlias;
    }

    public void setConfigAlias(String configAlias) {
        this.configAlias = configAlias;
    }

    /** The retries a call makes after a failure, or null when the configuration names none. */
    public Integer getMaxNumberOfRetries() {
        return maxNumberOfRetries;
    }
}
