/*
 * A mutable request bean filled through setters. With no getters, a serialiser has to read these
 * fields directly. Fields never set still go out: the strings as null, and the primitive fields as
 * 0 or false.
 */
package coldfusion.license.pojo;

/**
 * The body of v2/activate and v2/validate (under "data"); LicenseManager serialises the fields,
 * so their names are the JSON keys.
 */
public class LicenseActivateRequestPojo {

    private String sn;
    private String cf_version;
    private String requestId;
    private String identifier;
    private String identifier_2;
    /**
     * Being an int, it is sent as 0 when never set, which the server cannot tell apart from a real
     * count.
     */
    private int num_cores;
    private String deployment_type;
    /**
     * The primitive boolean flags default to false, so leaving a setter uncalled means false
     * rather than absent.
     */
    private boolean multi_instance_manager;
    private boolean is_docker;
    private String previous_sn;
    private long request_time;
    /**
     * These two fields match CloudInfo's isCloud and getCloudDescription.
     * MachineIdentity.getCloudInfo returns false and null.
     */
    private boolean is_cloud;
    private String cloud_desc;

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setCf_version(String cf_version) {
        this.cf_version = cf_version;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setIdentifier_2(String identifier_2) {
        this.identifier_2 = identifier_2;
    }

    public void setNum_cores(int num_cores) {
        this.num_cores = num_cores;
    }

    public void setDeployment_type(String deployment_type) {
        this.deployment_type = deployment_type;
    }

    public void setMulti_instance_manager(boolean multi_instance_manager) {
        this.multi_instance_manager = multi_instance_manager;
    }

    public void setIs_docker(boolean is_docker) {
        this.is_docker = is_docker;
    }

    public void setPrevious_sn(String previous_sn) {
        this.previous_sn = previous_sn;
    }

    public void setRequest_time(long request_time) {
        this.request_time = request_time;
    }

    public void setIs_cloud(boolean is_cloud) {
        this.is_cloud = is_cloud;
    }

    public void setCloud_desc(String cloud_desc) {
        this.cloud_desc = cloud_desc;
    }
}
