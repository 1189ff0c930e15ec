package coldfusion.server;


import java.io.File;

/**
 * The archive and deploy service. Its settings are a map in the file it is given (empty while the file does not exist); a
 * change to the map is stored back.
 */
public class ArchiveDeployServiceImpl extends ServiceBase implements ArchiveDeployService {

    private final File settingsFile;
    private ConfigMap settings;

    public ArchiveDeployServiceImpl(File settingsFile, String rootDir) {
        this.settingsFile = settingsFile;
    }

    public void load() throws ServiceException {
        try {
            settings = (ConfigMap) deserialize(settingsFile);
        } catch (RuntimeException e) {
            throw new ServiceException(e);
        }
        if (settings == null) {
            settings = new ConfigMap();
        }
        settings.init(this, "archives");
        settings.setConfigMapListener(this);
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        serialize(settings, settingsFile, broadcast, key, value, oldValue);
    }
}
