/*
 * Lists the English display names of the JVM's available locales as one sorted, comma-separated
 * string.
 */
package coldfusion.runtime.locale;

import java.util.Locale;
import java.util.TreeSet;

/**
 * The locales the server supports.
 */
public class CFLocaleMgr {

    /**
     * An eagerly built single instance that getMgr hands to every caller.
     */
    private static final CFLocaleMgr mgr = new CFLocaleMgr();

    public static CFLocaleMgr getMgr() {
        return mgr;
    }

    /** The supported locale names, comma separated. */
    public Object getLocaleList() {
        // A TreeSet sorts the names and drops duplicates, so locales sharing an English name
        // appear once.
        TreeSet names = new TreeSet();
        Locale[] locales = Locale.getAvailableLocales();
        for (int i = 0; i < locales.length; i++) {
            // Skips locales whose display name in the default locale is empty, such as the root
            // locale.
            if (locales[i].getDisplayName().length() > 0) {
                names.add(locales[i].getDisplayName(Locale.ENGLISH));
            }
        }
        return String.join(",", names);
    }
}
