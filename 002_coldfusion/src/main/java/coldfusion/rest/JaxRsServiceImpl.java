package coldfusion.rest;

import coldfusion.log.CFLogs;
import coldfusion.rest.core.AppNameRootPair;
import coldfusion.server.ConfigMap;
import coldfusion.server.JaxRsService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.util.RB;

import javax.servlet.ServletContext;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The REST service. Its settings are a map in the file it is given (empty while the file does not exist); a
 * change to the map is stored back.
 */
public class JaxRsServiceImpl extends ServiceBase implements JaxRsService {

    private final File settingsFile;
    private ConfigMap settings;

    public JaxRsServiceImpl(File settingsFile, ServletContext context) {
        this.settingsFile = settingsFile;
    }

    public void load() throws ServiceException {
        settings = loadSettings(settingsFile, "jaxrs");
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        serialize(settings, settingsFile, broadcast, key, value, oldValue);
    }

    /** The registered REST applications by key. */
    private final Hashtable applications = new Hashtable();

    /**
     * Loads the settings and registers the applications they list under "applications": each a map
     * with the application's root folder ("path") and, optionally, its name ("name").
     */
    public void start() throws ServiceException {
        super.start();
        Vector list = (Vector) settings.get("applications");
        if (list != null) {
            for (Iterator i = list.iterator(); i.hasNext();) {
                Map entry = (Map) i.next();
                registerApplication(new AppNameRootPair(new File((String) entry.get("path")), (String) entry.get("name")));
            }
        }
    }

    /** Works out the application's name, key, REST folders and settings and registers it; a failure is logged. */
    private void registerApplication(AppNameRootPair app) {
        try {
            String key = RestAppAdapter.getAppKey(app);
            RestAppAdapter.getRestDirectory(app);
            RestAppAdapter.getSkipCFCOnError(app);
            applications.put(key, app);
            CFLogs.SERVER_LOG.info(RB.getString(this, "JaxRsServiceImpl.registered", app.getAppName(), app.getAppRoot().getPath()));
        } catch (RuntimeException e) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "JaxRsServiceImpl.registerfailed", app.getAppRoot().getPath(), e.getMessage()), e);
        }
    }

    /** The registered application of a key (the application name in lower case), or null. */
    public AppNameRootPair getApplication(String appKey) {
        return (AppNameRootPair) applications.get(appKey);
    }
}
