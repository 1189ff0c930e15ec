/*
 * Tells the host operating system from the prefix of the lowercased os.name property.
 */
package coldfusion.server;

/**
 * The operating system the server runs on.
 */
public class SystemInfo {

    /**
     * Read once; when the property is unset it is empty, so every check returns false.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMac() {
        return OS.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS.startsWith("linux");
    }
}
