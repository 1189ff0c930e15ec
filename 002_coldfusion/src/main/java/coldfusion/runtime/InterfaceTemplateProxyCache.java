/*
 * Caches resolved interface proxies by file path in one process-wide instance.
 * getTemplateProxyFromPath returns the cached proxy unless there is none or the file was modified
 * after the stored time. In that case it resolves the file again and stores the new proxy with the
 * current time.
 */
package coldfusion.runtime;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Interfaces resolved so far, by path, with the time each was resolved.
 */
public final class InterfaceTemplateProxyCache {

    private static final InterfaceTemplateProxyCache instance = new InterfaceTemplateProxyCache();

    /**
     * Each value is a pair: index 0 holds the proxy and index 1 a Long time in milliseconds.
     */
    private final Map<String, Object[]> proxies = new HashMap<String, Object[]>();

    public static InterfaceTemplateProxyCache getInstance() {
        return instance;
    }

    public synchronized Object getTemplateProxy(String path) {
        Object[] entry = proxies.get(path);
        return entry == null ? null : entry[0];
    }

    /** Whether the interface's file changed after it was resolved. */
    public synchronized boolean isTemplateChanged(String path) {
        Object[] entry = proxies.get(path);
        return entry == null || TemplateClassLoader.getLastModifiedTime(path) > ((Long) entry[1]).longValue();
    }

    public synchronized void setTemplateProxy(String path, TemplateProxy proxy, long time) {
        proxies.put(path, new Object[]{proxy, Long.valueOf(time)});
    }

    /**
     * The lookup, change check and store each lock separately, so two threads can both resolve a
     * changed file, and the later store is the one kept.
     */
    public TemplateProxy getTemplateProxyFromPath(String path, NeoPageContext pageContext, Object unused) throws Throwable {
        TemplateProxy proxy = (TemplateProxy) getTemplateProxy(path);
        if (proxy == null || isTemplateChanged(path)) {
            proxy = TemplateProxyFactory.resolveFile(pageContext, new File(path));
            setTemplateProxy(path, proxy, System.currentTimeMillis());
        }
        return proxy;
    }
}
