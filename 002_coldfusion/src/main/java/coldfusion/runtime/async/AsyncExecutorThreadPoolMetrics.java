/*
 * Carries one snapshot of an async thread pool: its configured core and maximum sizes and
 * keep-alive time, plus its live thread and task counts, all final once the constructor sets them.
 */
package coldfusion.runtime.async;

/**
 * A snapshot of the async thread pool: its settings and live counts.
 */
public class AsyncExecutorThreadPoolMetrics {

    private final int corePoolSize;
    private final int maxPoolSize;
    private final long keepAliveTime;
    private final int activeThreadCount;
    private final int currentPoolSize;
    private final int largestPoolSize;
    private final long completedTaskCount;
    private final long totalTaskCount;

    /**
     * Values are stored as given, with no range checks; Executor's validate methods can reject
     * negative sizes or times beforehand.
     */
    public AsyncExecutorThreadPoolMetrics(int corePoolSize, int maxPoolSize, long keepAliveTime, int activeThreadCount,
            int currentPoolSize, int largestPoolSize, long completedTaskCount, long totalTaskCount) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveTime = keepAliveTime;
        this.activeThreadCount = activeThreadCount;
        this.currentPoolSize = currentPoolSize;
        this.largestPoolSize = largestPoolSize;
        this.completedTaskCount = completedTaskCount;
        this.totalTaskCount = totalTaskCount;
    }
}
