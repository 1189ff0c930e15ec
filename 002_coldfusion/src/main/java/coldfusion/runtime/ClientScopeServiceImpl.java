package coldfusion.runtime;

import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;

/**
 * The client variable storage service. Its settings are a map in the file it is given (empty while the file does not exist); a
 * change to the map is stored back.
 */
public class ClientScopeServiceImpl extends ServiceBase implements ClientScopeService {

    private final File settingsFile;
    private ConfigMap settings;

    public ClientScopeServiceImpl(File settingsFile) {
        this.settingsFile = settingsFile;
    }

    public void load() throws ServiceException {
        settings = loadSettings(settingsFile, "clientstores");
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        serialize(settings, settingsFile, broadcast, key, value, oldValue);
    }
}
