/*
 * Carries one cache request as public fields that callers read directly. It is filled either by
 * the nine-argument constructor or by the no-argument constructor plus the setters.
 */
package coldfusion.tagext.io.cache;

/**
 * One cache request: which application, object type, region and id, and for a put the value and its lifetime.
 */
public class CacheTO {

    public Object id;
    public Object value;
    public String objecttype;
    public String appname;
    public boolean eternal;
    public int timetoLive;
    public boolean exact;
    public String region;
    public boolean getQuiet;

    public CacheTO() {
    }

    public CacheTO(String appname, String objecttype, Object id, Object value, long timetoLive, long idleTime,
            String region, boolean eternal, Object options) {
        this.appname = appname;
        this.objecttype = objecttype;
        this.id = id;
        this.value = value;
        // The cast narrows the long, so a lifetime beyond the int range wraps instead of failing.
        // idleTime and options are accepted but not kept, and exact and getQuiet stay false.
        this.timetoLive = (int) timetoLive;
        this.region = region;
        this.eternal = eternal;
    }

    public void setTimetoLive(long seconds) {
        this.timetoLive = (int) seconds;
    }

    public void setId(Object id) {
        this.id = id;
    }

    /**
     * Stores its argument in region, whatever the method's name.
     */
    public void setKey(String region) {
        this.region = region;
    }

    public void setObjecttype(String objecttype) {
        this.objecttype = objecttype;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }
}
