package coldfusion.cloud;

import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;

/**
 * The cloud vendor credential service. Its settings are a map in the file it is given (empty while the file does not exist); a
 * change to the map is stored back.
 */
public class VendorCredentialService extends ServiceBase {

    private final File settingsFile;
    private ConfigMap settings;

    public VendorCredentialService(File settingsFile) {
        this.settingsFile = settingsFile;
    }

    public void load() throws ServiceException {
        settings = loadSettings(settingsFile, "credentials");
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        serialize(settings, settingsFile, broadcast, key, value, oldValue);
    }
}
