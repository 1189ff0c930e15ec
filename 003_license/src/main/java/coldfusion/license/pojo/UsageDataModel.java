package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One usage event: a line of the usage log and an element of a v2/usage batch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UsageDataModel {

    private Long no;
    private String status;
    private String timestamp;

    public Long getNo() {
        return no;
    }

    public void setNo(Long no) {
        this.no = no;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
