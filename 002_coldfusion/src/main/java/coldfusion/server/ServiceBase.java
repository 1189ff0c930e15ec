package coldfusion.server;

import coldfusion.util.RB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the services that keep their settings in a file.
 *
 * start() calls load(); a change to one of the service's ConfigMaps reaches
 * the listener methods here, which call store(). Settings files are XML: the
 * root element is the stored value, written as
 * {@code <vector>}, {@code <map>} with {@code <entry key="...">} children,
 * {@code <string>}, {@code <boolean>}, {@code <int>}, {@code <long>},
 * {@code <double>} or {@code <null/>}. Maps are read back as ConfigMaps.
 * With watching enabled, a change to a watched file made by someone else
 * reloads the settings.
 */
public abstract class ServiceBase implements ConfigMapListener {

    protected Map rb;

    /** Id of this server towards the central configuration server. */
    public static String serverId;

    private boolean firstLoad = true;
    private boolean enableWatch;
    private final Map watchFiles = new HashMap();
    private Timer watchTimer;

    public void start() throws ServiceException {
        load();
        if (enableWatch && !watchFiles.isEmpty() && watchTimer == null) {
            watchTimer = new Timer("settings-watch", true);
            watchTimer.schedule(new TimerTask() {
                public void run() {
                    checkWatchedFiles();
                }
            }, 2000, 2000);
        }
    }

    public void stop() throws ServiceException {
        if (watchTimer != null) {
            watchTimer.cancel();
            watchTimer = null;
        }
    }

    public void load() throws ServiceException {
    }

    public void store() throws ServiceException {
        store(null, null, null, true);
    }

    public void store(boolean broadcast) throws ServiceException {
        store(null, null, null, broadcast);
    }

    public void store(Object key, Object value, Object oldValue) throws ServiceException {
        store(key, value, oldValue, true);
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
    }

    /** Settings metadata: for a map name, ".keys", ".types", ".formats", ".value". */
    public Map getResourceBundle() {
        if (rb == null) {
            rb = new HashMap();
        }
        return rb;
    }

    /** True until the service reloads its settings after a watched file changed. */
    public boolean isFirstLoad() {
        return firstLoad;
    }

    public void setEnableWatch(boolean enableWatch) {
        this.enableWatch = enableWatch;
    }

    public void setWatchFile(File file) {
        synchronized (watchFiles) {
            watchFiles.put(file, Long.valueOf(file.lastModified()));
        }
    }

    private void checkWatchedFiles() {
        boolean changed = false;
        synchronized (watchFiles) {
            for (Iterator i = watchFiles.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                long now = ((File) e.getKey()).lastModified();
                if (now != ((Long) e.getValue()).longValue()) {
                    e.setValue(Long.valueOf(now));
                    changed = true;
                }
            }
        }
        if (changed) {
            firstLoad = false;
            try {
                load();
                notifyServiceListeners();
            } catch (Throwable t) {
                coldfusion.log.CFLogs.SERVER_LOG.error(RB.getString(ServiceBase.class, "ServiceBase.reloadfailed", getClass().getName(), t.toString()), t);
            }
        }
    }

    public void notifyServiceListeners() {
    }

    /** Reads the settings map kept in file (empty while the file does not exist); its changes are stored through this service. */
    protected ConfigMap loadSettings(File file, String name) throws ServiceException {
        ConfigMap settings;
        try {
            settings = (ConfigMap) deserialize(file);
        } catch (RuntimeException e) {
            throw new ServiceException(e);
        }
        if (settings == null) {
            settings = new ConfigMap();
        }
        settings.init(this, name);
        settings.setConfigMapListener(this);
        return settings;
    }

    /** Binds each map held in map (a map of maps) under name. */
    public void initMap(ConfigMap map, String name) {
        for (Iterator i = map.values().iterator(); i.hasNext();) {
            Object v = i.next();
            if (v instanceof ConfigMap) {
                ((ConfigMap) v).init(this, name);
            }
        }
    }

    // ConfigMapListener: a change is stored.

    public void mapModified() {
        try {
            store();
        } catch (ServiceException e) {
            throw new ServiceRuntimeException(e);
        }
    }

    public void mapModified(ConfigMap map, Object key) {
        try {
            store(key, null, null);
        } catch (ServiceException e) {
            throw new ServiceRuntimeException(e);
        }
    }

    public void mapModified(ConfigMap map, Object key, Object value, Object oldValue) {
        mapModified(map, key, value, oldValue, true);
    }

    public void mapModified(ConfigMap map, Object key, Object value, Object oldValue, boolean broadcast) {
        try {
            store(key, value, oldValue, broadcast);
        } catch (ServiceException e) {
            throw new ServiceRuntimeException(e);
        }
    }

    // Settings files

    /** The value stored in file, or null when the file does not exist. */
    public Object deserialize(File file) {
        return deserialize(file, false);
    }

    /**
     * The value stored in file, or null when the file does not exist.
     * local: read the file on this server; otherwise the copy that the central configuration
     * server holds, when it holds one.
     */
    public Object deserialize(File file, boolean local) {
        if (!local && file != null) {
            file = pulledFromCentralConfig(file);
        }
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            javax.xml.parsers.DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            Element root = db.parse(file).getDocumentElement();
            return readValue(root);
        } catch (Exception e) {
            throw new ServiceRuntimeException(new ServiceException(RB.getString(ServiceBase.class, "ServiceBase.readfailed", file.getPath(), e.toString())));
        }
    }

    public void serialize(Object value, File file) {
        serialize(value, file, true, null, null, null);
    }

    public void serialize(Object value, File file, boolean broadcast, Object key, Object newValue, Object oldValue) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeValue(sb, value, 0);
        sb.append('\n');
        synchronized (watchFiles) {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                w.write(sb.toString());
            } catch (IOException e) {
                throw new ServiceRuntimeException(new ServiceException(RB.getString(ServiceBase.class, "ServiceBase.writefailed", file.getPath(), e.toString())));
            }
            if (broadcast) {
                pushToCentralConfig(file, key, newValue, oldValue);
            }
            if (watchFiles.containsKey(file)) {
                watchFiles.put(file, Long.valueOf(file.lastModified()));
            }
        }
    }

    /** The settings file as the central configuration server holds it (when enabled and up), else file. */
    private static File pulledFromCentralConfig(File file) {
        File pulled = coldfusion.centralconfig.client.CentralConfigClientUtil.pullFromCCSFile(file.getName());
        return pulled != null && pulled.length() > 0 ? pulled : file;
    }

    /** A stored settings file goes to the central configuration server (when enabled and up). */
    private static void pushToCentralConfig(File file, Object key, Object value, Object oldValue) {
        try {
            coldfusion.centralconfig.client.CentralConfigClientUtil.pushToCCS(file, key, value, oldValue);
        } catch (Exception e) {
            coldfusion.log.CFLogs.SERVER_LOG.error(e);
        }
    }

    private static Object readValue(Element e) {
        String tag = e.getTagName();
        String text = e.getTextContent();
        switch (tag) {
            case "null": return null;
            case "string": return text;
            case "boolean": return Boolean.valueOf(text.trim());
            case "int": return Integer.valueOf(text.trim());
            case "long": return Long.valueOf(text.trim());
            case "double": return Double.valueOf(text.trim());
            case "vector": {
                Vector v = new Vector();
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        v.addElement(readValue((Element) n));
                    }
                }
                return v;
            }
            case "map": {
                ConfigMap m = new ConfigMap();
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        Element entry = (Element) n;
                        Element v = null;
                        for (Node c = entry.getFirstChild(); c != null && v == null; c = c.getNextSibling()) {
                            if (c instanceof Element) {
                                v = (Element) c;
                            }
                        }
                        m.putQuiet(entry.getAttribute("key"), v == null ? null : readValue(v));
                    }
                }
                return m;
            }
            default:
                throw new IllegalArgumentException(tag);
        }
    }

    private static void writeValue(StringBuilder sb, Object v, int depth) {
        if (v == null) {
            sb.append("<null/>");
        } else if (v instanceof Map || v instanceof Vector) {
            String tag = v instanceof Map ? "map" : "vector";
            Collection items = v instanceof Map ? ((Map) v).entrySet() : (Vector) v;
            if (items.isEmpty()) {
                sb.append('<').append(tag).append("/>");
                return;
            }
            sb.append('<').append(tag).append(">\n");
            for (Iterator i = items.iterator(); i.hasNext();) {
                Object item = i.next();
                indent(sb, depth + 1);
                if (item instanceof Map.Entry && v instanceof Map) {
                    Map.Entry e = (Map.Entry) item;
                    sb.append("<entry key=\"").append(escape(String.valueOf(e.getKey()))).append("\">");
                    writeValue(sb, e.getValue(), depth + 1);
                    sb.append("</entry>");
                } else {
                    writeValue(sb, item, depth + 1);
                }
                sb.append('\n');
            }
            indent(sb, depth).append("</").append(tag).append('>');
        } else {
            String tag = v instanceof Boolean ? "boolean"
                    : v instanceof Integer || v instanceof Short || v instanceof Byte ? "int"
                    : v instanceof Long ? "long"
                    : v instanceof Number ? "double"
                    : "string";
            Object text = tag.equals("double") ? Double.valueOf(((Number) v).doubleValue()) : v;
            sb.append('<').append(tag).append('>').append(escape(text.toString())).append("</").append(tag).append('>');
        }
    }

    private static StringBuilder indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        return sb;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    protected void debug(String message) {
        coldfusion.log.CFLogs.SERVER_LOG.debug(message);
    }

    protected void warning(String message) {
        coldfusion.log.CFLogs.SERVER_LOG.warn(message);
    }
}
