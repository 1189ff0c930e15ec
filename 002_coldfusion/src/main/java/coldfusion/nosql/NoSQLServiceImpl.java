package coldfusion.nosql;

import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;

/**
 * The NoSQL datasource service. Its settings are a map in the file it is given (empty while the file does not exist); a
 * change to the map is stored back.
 */
public class NoSQLServiceImpl extends ServiceBase {

    private final File settingsFile;
    private ConfigMap settings;

    public NoSQLServiceImpl(File settingsFile, String rootDir) {
        this.settingsFile = settingsFile;
    }

    public void load() throws ServiceException {
        settings = loadSettings(settingsFile, "datasources");
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        serialize(settings, settingsFile, broadcast, key, value, oldValue);
    }
}
