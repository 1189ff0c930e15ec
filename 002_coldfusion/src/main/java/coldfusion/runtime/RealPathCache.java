package coldfusion.runtime;

/**
 * Remembers virtual path to real path answers, cleared when the mappings change.
 * Paths are mapped afresh on each request here, so there is nothing to clear.
 */
public class RealPathCache {

    private static String webRoot;

    public static void clearAll() {
    }

    public static void setWebRoot(String root) {
        webRoot = root;
    }
}
