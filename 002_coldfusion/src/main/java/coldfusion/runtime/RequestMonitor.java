package coldfusion.runtime;

/**
 * Request time limits. No limit is set, so no request times out.
 */
public final class RequestMonitor {

    private RequestMonitor() {
    }

    public static boolean isRequestTimedOut() {
        return false;
    }

    /** The request's time limit in seconds; 0, no limit. */
    public static long getRequestTimeout() {
        return 0;
    }
}
