package coldfusion.runtime;

/**
 * How a template is named in messages and tag stacks.
 */
public final class TemplateName {

    private TemplateName() {
    }

    /** The file name of the page for a page run as a module; the full path for the top page. */
    public static String getTemplateName(String pagePath, boolean isTopPage) {
        if (isTopPage || pagePath == null) {
            return pagePath;
        }
        int i = Math.max(pagePath.lastIndexOf('/'), pagePath.lastIndexOf('\\'));
        return pagePath.substring(i + 1);
    }
}
