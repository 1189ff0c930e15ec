/*
 * Binds the usage settings as wrapper types. A missing key leaves null, so callers can tell an
 * absent setting from false or 0. Unknown keys are ignored.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The usage settings an activation response carries under data.config.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UsageConfigModel {

    private Boolean requireUsage;
    private Integer logFrequencyInHrs;

    public Boolean getRequireUsage() {
        return requireUsage;
    }

    public void setRequireUsage(Boolean requireUsage) {
        this.requireUsage = requireUsage;
    }

    public Integer getLogFrequencyInHrs() {
        return logFrequencyInHrs;
    }

    public void setLogFrequencyInHrs(Integer logFrequencyInHrs) {
        this.logFrequencyInHrs = logFrequencyInHrs;
    }
}
