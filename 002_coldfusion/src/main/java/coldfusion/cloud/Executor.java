/*
 * Checks thread pool settings: each method rejects a negative pool size or keep-alive time with an
 * IllegalArgumentException carrying the value, but only when throwOnError is true; otherwise it
 * returns. Zero passes.
 */
package coldfusion.cloud;

/**
 * The thread pool that runs cloud service calls: pool size checks.
 */
public class Executor {

    public static void validateCorePoolSize(int size, boolean throwOnError) {
        if (size < 0 && throwOnError) {
            throw new IllegalArgumentException(String.valueOf(size));
        }
    }

    public static void validateMaxPoolSize(int size, boolean throwOnError) {
        if (size < 0 && throwOnError) {
            throw new IllegalArgumentException(String.valueOf(size));
        }
    }

    public static void validateKeepAliveTime(long time, boolean throwOnError) {
        if (time < 0 && throwOnError) {
            throw new IllegalArgumentException(String.valueOf(time));
        }
    }
}
