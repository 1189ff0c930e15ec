/*
 * Jackson binding for the activation answer, read both from the server and from the cached file.
 * Unknown keys are ignored at both levels. With Jackson's default settings, a scenarioType other
 * than an exact ScenarioType constant name fails deserialisation rather than becoming null.
 */
package coldfusion.license.pojo;

import coldfusion.license.UsageAnalytics.utils.ScenarioType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The licence server's answer to v2/activate, cached as cfLicense.json: "data" and the
 * "signatures" over the serialised data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseActivateResponsePojo {

    @JsonProperty("data")
    private LicenseActivateResponsePojoData data;
    @JsonProperty("signatures")
    private List<String> signatures;

    public LicenseActivateResponsePojoData getLicenseActivateResponsePojoData() {
        return data;
    }

    public List<String> getSignatures() {
        return signatures;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LicenseActivateResponsePojoData {

        private String identifier;
        private String scenarioKey;
        /**
         * Bound by constant name, so only CLOUD_ONLINE_HOURLY and CLOUD_ONLINE_YEARLY parse; a
         * missing key leaves null.
         */
        private ScenarioType scenarioType;
        /**
         * The nested config is bound as UsageConfigModel and is null when the answer has no
         * "config" key.
         */
        private UsageConfigModel config;

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public String getScenarioKey() {
            return scenarioKey;
        }

        public void setScenarioKey(String scenarioKey) {
            this.scenarioKey = scenarioKey;
        }

        public ScenarioType getScenarioType() {
            return scenarioType;
        }

        public void setScenarioType(ScenarioType scenarioType) {
            this.scenarioType = scenarioType;
        }

        public UsageConfigModel getConfig() {
            return config;
        }

        public void setConfig(UsageConfigModel config) {
            this.config = config;
        }
    }
}
