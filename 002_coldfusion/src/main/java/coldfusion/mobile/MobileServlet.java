package coldfusion.mobile;

/**
 * Server-wide state of the mobile REST endpoint: its mapping and whether it and CORS are on.
 */
public class MobileServlet {

    private static String mobileRestMapping = "";
    private static boolean serverMobileEnabled;
    private static boolean corsEnabled;

    public static String getMobileRestMapping() {
        return mobileRestMapping;
    }

    public static void setMobileRestMapping(String mapping) {
        mobileRestMapping = mapping;
    }

    public static boolean isServerMobileEnabled() {
        return serverMobileEnabled;
    }

    public static void enableServerMobile(boolean enable) {
        serverMobileEnabled = enable;
    }

    public static boolean isCORSEnabled() {
        return corsEnabled;
    }

    public static void enableCORS(boolean enable) {
        corsEnabled = enable;
    }
}
