package coldfusion.watch;

import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.WatchService;

import java.io.File;

/**
 * The settings watch service. Its settings are a map in the file it is given (empty while the file does not exist); a
 * change to the map is stored back.
 */
public class WatchServiceImpl extends ServiceBase implements WatchService {

    private final File settingsFile;
    private ConfigMap settings;

    public WatchServiceImpl(File settingsFile, String libDirectory) {
        this.settingsFile = settingsFile;
    }

    public void load() throws ServiceException {
        settings = loadSettings(settingsFile, "watch");
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        serialize(settings, settingsFile, broadcast, key, value, oldValue);
    }

    /** The services watch their own settings files (ServiceBase), so there is nothing to add here. */
    public void registerServices() {
    }
}
