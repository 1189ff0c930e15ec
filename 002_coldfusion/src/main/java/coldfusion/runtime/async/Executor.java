/*
 * Offers static checks for proposed pool settings and static readers of live pool counts; no
 * instance or shared state is kept.
 */
package coldfusion.runtime.async;

/**
 * The thread pool that runs asynchronous CFML (runAsync): pool size checks and live counts.
 */
public class Executor {

    /**
     * A negative size throws IllegalArgumentException with the value as message only when
     * throwOnError is true; zero passes, and -1 with false returns normally.
     */
    public static void validateAsyncCorePoolSize(int size, boolean throwOnError) {
        if (size < 0 && throwOnError) {
            throw new IllegalArgumentException(String.valueOf(size));
        }
    }

    public static void validateAsyncMaxPoolSize(int size, boolean throwOnError) {
        if (size < 0 && throwOnError) {
            throw new IllegalArgumentException(String.valueOf(size));
        }
    }

    /**
     * The same rule applies as for the sizes: only a negative time with throwOnError set throws.
     */
    public static void validateKeepAliveTime(long time, boolean throwOnError) {
        if (time < 0 && throwOnError) {
            throw new IllegalArgumentException(String.valueOf(time));
        }
    }

    /**
     * Each count method returns zero, so a metrics snapshot built from them holds zeros.
     */
    public static int getActiveThreadCount() {
        return 0;
    }

    public static int getCurrentPoolSize() {
        return 0;
    }

    public static int getLargestPoolSize() {
        return 0;
    }

    public static long getCompletedTaskCount() {
        return 0;
    }

    public static long getTotalTaskCount() {
        return 0;
    }
}
