package coldfusion.security;

import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.util.RB;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * The security service. Its settings are a map in neo-security.xml (empty while the file does
 * not exist). Administrator operations are open to the server's own code and closed to page
 * requests: this server has no administrator login.
 */
public class SecurityManager extends ServiceBase implements SecurityService {

    private final File settingsFile;
    private ConfigMap settings;

    public SecurityManager(File config, File passwordFile, File rolesFile, String rootDir, SecurityHelper helper, ServletContext context) {
        this.settingsFile = config;
    }

    public void load() throws ServiceException {
        settings = loadSettings(settingsFile, "security");
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        serialize(settings, settingsFile, broadcast, key, value, oldValue);
    }

    /** There are no secure-profile settings in this server. */
    public void loadSecureProfileHelper() {
    }

    /** Throws when a page request is running on this thread. */
    public void authenticateAdmin() {
        Object request = null;
        try {
            request = Class.forName("coldfusion.filter.FusionContext").getMethod("getCurrent").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            // no page runtime: no page request
        }
        if (request != null) {
            throw new SecurityException(RB.getString(this, "SecurityManager.notadmin"));
        }
    }
}
