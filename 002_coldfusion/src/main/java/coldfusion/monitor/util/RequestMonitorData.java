package coldfusion.monitor.util;

import coldfusion.monitor.stack.CFStack;

/**
 * Monitoring data of the request running on the current thread.
 */
public class RequestMonitorData {

    private static final ThreadLocal current = new ThreadLocal();

    private final CFStack cfStack = new CFStack();

    public static RequestMonitorData getCurrent() {
        return (RequestMonitorData) current.get();
    }

    public CFStack getCFStack() {
        return cfStack;
    }
}
