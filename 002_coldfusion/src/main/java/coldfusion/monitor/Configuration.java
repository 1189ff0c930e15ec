package coldfusion.monitor;

/**
 * Server monitoring switches. One instance, read on every page invoke.
 */
public class Configuration {

    public static final Configuration INSTANCE = new Configuration();

    private boolean codeProfilerOn;

    public boolean isCodeProfilerOn() {
        return codeProfilerOn;
    }

    private final java.util.Map dataSourcesMap = java.util.Collections.synchronizedMap(new java.util.HashMap());

    /** Monitoring facts of each datasource by name (host, port, vendor, db_server_name). */
    public java.util.Map getDataSourcesMap() {
        return dataSourcesMap;
    }
}
