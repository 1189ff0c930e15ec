package coldfusion.runtime;

import java.util.Map;

/**
 * An application's settings (the THIS settings of its Application.cfc) as typed switches.
 */
public class ApplicationSettings {

    private final Map settings;

    public ApplicationSettings(Map settings) {
        this.settings = settings;
    }

    /**
     * this.inmemoryfilesystem.enabled; on unless the application turns it off.
     */
    public boolean isInMemoryEnabled() {
        Object fs = settings.get("inmemoryfilesystem");
        if (!(fs instanceof Map)) {
            return true;
        }
        Object enabled = ((Map) fs).get("enabled");
        return enabled == null || Cast._boolean(enabled);
    }

    /** this.useJavaAsRegexEngine, or null when the application does not choose. */
    public Boolean isJavaRegexEngine() {
        Object v = settings.get("useJavaAsRegexEngine");
        return v == null ? null : Boolean.valueOf(Cast._boolean(v));
    }
}
