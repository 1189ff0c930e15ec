package coldfusion;

/**
 * The server's product name, version and update level, as the server scope and the licence
 * requests report them. The major version is the one the current serial checker accepts.
 */
public class Version {

    private static final String PRODUCT_NAME = "CFML Server";
    private static final int MAJOR = 15;
    private static final int UPDATE_LEVEL = 0;

    public static String getProductName() {
        return PRODUCT_NAME;
    }

    public static String getVersionString(String rootDir) {
        return MAJOR + ",0," + getUpdateLevel(rootDir) + ",0";
    }

    public static String getUpdateLevel(String rootDir) {
        return String.valueOf(UPDATE_LEVEL);
    }
}
