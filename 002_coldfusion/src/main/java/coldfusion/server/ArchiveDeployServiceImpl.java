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
        settings = loadSettings(settingsFile, "archives");
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        serialize(settings, settingsFile, broadcast, key, value, oldValue);
    }
}
