package coldfusion.xml.rpc;

/**
 * Request throttles of the component servlet: web service and remote CFC requests that may run at once.
 */
public class CFCServletHelper {

    private static int webServiceRequestLimit;
    private static int cfcRequestLimit;

    public CFCServletHelper() {
    }

    protected static void setWebServiceRequestLimit(int limit) {
        webServiceRequestLimit = limit;
    }

    protected static void setCFCRequestLimit(int limit) {
        cfcRequestLimit = limit;
    }
}
