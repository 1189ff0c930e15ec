/*
 * Keeps the server's datasources in one shared instance, keyed by the lower-cased name so lookups
 * ignore case, while a second map keeps the spelling last given for each key for listing. Every
 * method locks the instance, so the two maps change together and keep the same keys.
 */
package coldfusion.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The datasources of the server by name (names compared without case).
 */
public class DataSourceFactory {

    private static final DataSourceFactory instance = new DataSourceFactory();

    private final Map<String, CFDataSource> sources = new HashMap<String, CFDataSource>();
    /**
     * Lower-cased name to the name as last passed to setDataSource.
     */
    private final Map<String, String> names = new HashMap<String, String>();

    public static DataSourceFactory getInstance() {
        return instance;
    }

    public synchronized void clear() {
        sources.clear();
        names.clear();
    }

    public synchronized List getDataSourceNames() {
        // A copy, so callers can iterate while the maps change; its order follows the HashMap, not
        // the order of adding.
        return new ArrayList(names.values());
    }

    public synchronized void setDataSource(String name, DataSourceDef def) throws SQLException {
        // Built before either map changes, so if it throws SQLException neither map is touched.
        CFDataSource ds = new CFDataSource(def);
        // Setting a name again in any case replaces its datasource and its listed spelling; a null
        // name throws NullPointerException here.
        sources.put(name.toLowerCase(), ds);
        names.put(name.toLowerCase(), name);
    }

    /** The datasource of a name, or null. */
    public synchronized CFDataSource getDataSource(String name) throws SQLException {
        return name == null ? null : sources.get(name.toLowerCase());
    }

    public synchronized void removeDataSource(String name) throws SQLException {
        sources.remove(name.toLowerCase());
        names.remove(name.toLowerCase());
    }

    public synchronized DataSourceDef getDataSourceDef(String name) {
        CFDataSource ds = name == null ? null : sources.get(name.toLowerCase());
        return ds == null ? null : ds.getDataSourceDef();
    }
}
