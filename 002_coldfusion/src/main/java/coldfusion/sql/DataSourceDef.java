package coldfusion.sql;

import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.util.PasswordUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * The settings of one datasource as the pool uses them, read from its stored ConfigMap
 * (the password decrypted with the server's seed).
 */
public class DataSourceDef {

    /** SQL keywords a datasource may refuse; storedproc stands for stored procedure calls. */
    private static final String[] PERMISSIONS = {"select", "insert", "update", "delete", "create", "drop", "alter", "grant", "revoke", "storedproc"};
    private static final String[] DISALLOWED_FILE_EXTENSIONS = {".cfm", ".cfc", ".cfml", ".jsp", ".jar", ".class", ".exe", ".sh", ".bat"};

    public int maxBlobSize = 64000;
    public int maxClobSize = 64000;
    public boolean isBlobEnabled;
    public boolean isClobEnabled;
    public boolean disableAutogenKeys;
    public boolean isConnectionEnabled = true;

    private final Map settings;
    private final Map permissions = new Struct();
    private final Struct clientInfo = new Struct();
    private String seed;

    public DataSourceDef(ConfigMap m) {
        this.settings = m;
        for (int i = 0; i < PERMISSIONS.length; i++) {
            Object v = m.get(PERMISSIONS[i]);
            if (v instanceof Boolean) {
                permissions.put(PERMISSIONS[i], v);
            }
        }
        Object ci = m.get("clientinfo");
        if (ci instanceof Map) {
            clientInfo.putAll((Map) ci);
        }
        maxBlobSize = intValue(m.get("blob_buffer"), maxBlobSize);
        maxClobSize = intValue(m.get("buffer"), maxClobSize);
        isBlobEnabled = !Boolean.TRUE.equals(m.get("disable_blob"));
        isClobEnabled = !Boolean.TRUE.equals(m.get("disable_clob"));
        disableAutogenKeys = Boolean.TRUE.equals(m.get("disable_autogenkeys"));
        isConnectionEnabled = !Boolean.TRUE.equals(m.get("disable"));
        try {
            setSeed(PasswordUtils.getInstance().getSeedValue());
        } catch (IllegalStateException e) {
            // no server root known: the password stays as stored
        }
    }

    private static int intValue(Object o, int dflt) {
        return o instanceof Number ? ((Number) o).intValue() : dflt;
    }

    /** The seed the stored password is encrypted with. */
    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getPassword() {
        String p = (String) settings.get("password");
        return seed == null ? p : PasswordUtils.decryptPassword(p, seed);
    }

    /** An empty string when the file name has an extension a datasource file may not have, else the name. */
    public static String checkAllowedFileExtensions(String file) {
        String lc = file == null ? "" : file.toLowerCase();
        for (int i = 0; i < DISALLOWED_FILE_EXTENSIONS.length; i++) {
            if (lc.endsWith(DISALLOWED_FILE_EXTENSIONS[i])) {
                return "";
            }
        }
        return file;
    }

    public String getName() {
        return (String) settings.get("name");
    }

    public String getUrl() {
        return (String) settings.get("url");
    }

    public String getUsername() {
        return (String) settings.get("username");
    }

    public String getClassName() {
        return (String) settings.get("class");
    }

    public String getHost() {
        return urlmapValue("host");
    }

    public String getPort() {
        return urlmapValue("port");
    }

    public String getDatabase() {
        return urlmapValue("database");
    }

    public String getVendor() {
        return (String) settings.get("driver");
    }

    private String urlmapValue(String key) {
        Object urlmap = settings.get("urlmap");
        Object v = urlmap instanceof Map ? ((Map) urlmap).get(key) : null;
        return v == null ? null : v.toString();
    }

    /** The permission flag of an SQL keyword (any case), or null when the datasource sets none. */
    public Object get(String keyword) {
        return permissions.get(keyword);
    }

    /** Which client facts are sent with each statement (ClientHostName, ClientUser, ApplicationName, ApplicationNamePrefix). */
    public Struct getClientInfoProperties() {
        return clientInfo;
    }

    /** Whether any SQL keyword is refused. */
    public boolean isSQLRestricted() {
        for (Iterator i = permissions.values().iterator(); i.hasNext();) {
            if (Boolean.FALSE.equals(i.next())) {
                return true;
            }
        }
        return false;
    }
}
