/*
 * Jackson binding for the answer to a validation request. Unknown keys are ignored at both levels,
 * so fields the server adds later do not break parsing.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The licence server's answer to v2/validate: "data" (whether the licence is active) and the
 * "signatures" over the serialised data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivationValidateResponseModel {

    @JsonProperty("data")
    private ActivationValidateResponseModelData data;
    @JsonProperty("signatures")
    private List<String> signatures;

    public ActivationValidateResponseModelData getActivationValidateResponseModelData() {
        return data;
    }

    public List<String> getSignatures() {
        return signatures;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ActivationValidateResponseModelData {

        /**
         * A Boolean rather than a boolean, so a missing "active" key leaves null, and callers can
         * tell a missing key from false.
         */
        private Boolean active;

        public Boolean getActive() {
            return active;
        }

        public void setActive(Boolean active) {
            this.active = active;
        }
    }
}
