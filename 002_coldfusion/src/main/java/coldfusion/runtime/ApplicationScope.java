package coldfusion.runtime;

import java.util.Map;

/**
 * The APPLICATION scope of one application, with the application's settings.
 */
public class ApplicationScope extends Scope {

    private final String name;
    private final Map settings = new Struct();

    public ApplicationScope(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map getApplicationSettingsMap() {
        return settings;
    }

    public ApplicationSettings getApplicationSettings() {
        return new ApplicationSettings(settings);
    }

    /** A custom tag of the application's own custom tag paths; none are kept here. */
    public java.io.File resolveTemplateName(String name, String ext) {
        return null;
    }

    public coldfusion.compiler.CustomTagTable getApplicationTagTable() {
        return null;
    }

    public Map getAppResolvedCustomTags() {
        return null;
    }

    public void resetDefaultQueryCache() {
    }
}
