package coldfusion.runtime.locale;

import java.util.Locale;

/**
 * The locale a page formats and parses with.
 */
public class CFLocale {

    private final Locale locale;

    public CFLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
