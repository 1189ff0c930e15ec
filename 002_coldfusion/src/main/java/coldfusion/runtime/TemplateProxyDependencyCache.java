package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * When each component was last checked against the page it depends on (its super component or itself).
 */
public final class TemplateProxyDependencyCache {

    private static final TemplateProxyDependencyCache instance = new TemplateProxyDependencyCache();

    private final Map<String, Long> verified = new HashMap<String, Long>();

    public static TemplateProxyDependencyCache getInstance() {
        return instance;
    }

    public synchronized boolean hasDepedencyInfo(String pagePath, String superPagePath) {
        return verified.containsKey(pagePath + "|" + superPagePath);
    }

    /** Records the dependency; time 0 means now. */
    public synchronized void setDependencyInfo(String pagePath, String superPagePath, long time) {
        verified.put(pagePath + "|" + superPagePath, time == 0 ? System.currentTimeMillis() : time);
    }

    public synchronized long getSuperLastVerifiedTime(String pagePath, String superPagePath) {
        Long t = verified.get(pagePath + "|" + superPagePath);
        return t == null ? 0 : t.longValue();
    }
}
