package coldfusion.server;

/**
 * Told when a ConfigMap changes.
 */
public interface ConfigMapListener {

    void mapModified();

    /** key was removed */
    void mapModified(ConfigMap map, Object key);

    void mapModified(ConfigMap map, Object key, Object value, Object oldValue);

    void mapModified(ConfigMap map, Object key, Object value, Object oldValue, boolean broadcast);
}
