/*
 * Jackson binding for an offline Lambda activation answer. Unknown keys are ignored in the outer
 * object and in "data". A missing "data" or "signatures" key leaves null, which callers must check
 * before use.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * An offline activation response for AWS Lambda: "data" (mode and scenario key) and the
 * "signatures" over the serialised data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LambdaLicenseActivateResponsePojo {

    @JsonProperty("data")
    private LambdaLicenseActivateResponsePojoData data;
    @JsonProperty("signatures")
    private List<String> signatures;

    public LambdaLicenseActivateResponsePojoData getLambdaLicenseActivateResponsePojoData() {
        return data;
    }

    public List<String> getSignatures() {
        return signatures;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LambdaLicenseActivateResponsePojoData {

        /**
         * Both values are bound as plain strings, unchecked. A missing key leaves null, and an
         * empty string is kept as it is.
         */
        private String mode;
        private String scenarioKey;

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getScenarioKey() {
            return scenarioKey;
        }

        public void setScenarioKey(String scenarioKey) {
            this.scenarioKey = scenarioKey;
        }
    }
}
