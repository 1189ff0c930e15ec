package coldfusion.server;

import coldfusion.util.FastHashtable;

import java.util.Iterator;
import java.util.Map;

/**
 * A settings map of a service. Keys are matched without regard to case
 * (the first spelling is kept); a put that changes the map, and a remove,
 * tell the listener, which stores the settings.
 */
public class ConfigMap extends FastHashtable {

    private transient ServiceBase service;
    private transient String name;
    private transient ConfigMapListener listener;

    public ConfigMap() {
        super();
    }

    public ConfigMap(ServiceBase service, String name) {
        super();
        init(service, name);
    }

    /** Binds the map to its service under the name of its entry in the service's resource bundle. */
    public void init(ServiceBase service, String name) {
        this.service = service;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ServiceBase getService() {
        return service;
    }

    public void setConfigMapListener(ConfigMapListener listener) {
        this.listener = listener;
    }

    private Object findKey(Object key) {
        if (!(key instanceof String) || super.containsKey(key)) {
            return key;
        }
        for (Iterator i = keySet().iterator(); i.hasNext();) {
            Object k = i.next();
            if (k instanceof String && ((String) k).equalsIgnoreCase((String) key)) {
                return k;
            }
        }
        return key;
    }

    public Object get(Object key) {
        return super.get(findKey(key));
    }

    public boolean containsKey(Object key) {
        return super.containsKey(findKey(key));
    }

    public Object put(Object key, Object value) {
        return put(key, value, true);
    }

    public Object put(Object key, Object value, boolean broadcast) {
        Object k = findKey(key);
        boolean unchanged = super.containsKey(k) && java.util.Objects.equals(super.get(k), value);
        Object old = super.put(k, value);
        if (listener != null && !unchanged) {
            listener.mapModified(this, key, value, old, broadcast);
        }
        return old;
    }

    public Object remove(Object key) {
        Object k = findKey(key);
        if (!super.containsKey(k)) {
            return null;
        }
        Object old = super.remove(k);
        if (listener != null) {
            listener.mapModified(this, key);
        }
        return old;
    }

    /** A deep copy, nested maps copied as ConfigMaps; not bound and without listener. */
    public Map duplicate(Object unused) throws IllegalAccessException {
        return toConfigMap(this);
    }

    /** A copy of a map as a ConfigMap, nested maps converted too. */
    public static Map toConfigMap(Map map) {
        ConfigMap copy = new ConfigMap();
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object v = e.getValue();
            copy.putQuiet(e.getKey(), v instanceof Map ? toConfigMap((Map) v) : v);
        }
        return copy;
    }

    /** Puts without telling the listener (used while reading a settings file). */
    void putQuiet(Object key, Object value) {
        super.put(findKey(key), value);
    }
}
