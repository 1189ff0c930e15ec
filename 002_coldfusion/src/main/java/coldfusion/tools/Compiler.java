package coldfusion.tools;

/**
 * The command-line compiler of CFML pages.
 */
public class Compiler {

    /** The path a page's classes record as their source; pages are kept under their own path here. */
    public static String removeAndGetBuildPathIfAdminPage(String path) {
        return path;
    }
}
