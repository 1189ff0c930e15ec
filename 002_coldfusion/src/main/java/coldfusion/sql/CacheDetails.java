package coldfusion.sql;

/**
 * Where a cached query lives in the cache engine: its application, id and region.
 */
public class CacheDetails {

    private String applicationName;
    private Object cacheId;
    private String cacheRegion;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public Object getCacheId() {
        return cacheId;
    }

    public void setCacheId(Object cacheId) {
        this.cacheId = cacheId;
    }

    public String getCacheRegion() {
        return cacheRegion;
    }

    public void setCacheRegion(String cacheRegion) {
        this.cacheRegion = cacheRegion;
    }
}
