package coldfusion;

/**
 * Request throttle of the servlet that serves pages: how many page requests may run at once.
 */
public class CfmServletHelper {

    private static int requestLimit;

    public CfmServletHelper() {
    }

    protected static void setRequestLimit(int limit) {
        requestLimit = limit;
    }

    public static int getRequestLimit() {
        return requestLimit;
    }
}
