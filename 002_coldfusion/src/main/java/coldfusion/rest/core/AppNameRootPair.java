/*
 * Keeps the root folder fixed from construction and lets the name, REST folders and flags be
 * filled in afterwards through setters. Each field starts as null or false until its setter runs.
 * JaxRsServiceImpl builds one instance per application entry in its settings and registers it
 * under a key it gets from RestAppAdapter.
 */
package coldfusion.rest.core;

import java.io.File;
import java.util.Map;

/**
 * A registered REST application: its root folder and, once RestAppAdapter has
 * looked at its Application.cfc or Application.cfm, its name, REST folders and
 * settings. The key is the name in lower case (CFML names ignore case).
 */
public class AppNameRootPair {

    private final File appRoot;
    /**
     * Not final: it may start null and be set later by setAppName.
     */
    private String appName;
    private boolean initialized;
    private File[] restDirectory;
    /**
     * Boxed, so null can mean that no setter has run yet, which is kept apart from an explicit
     * false.
     */
    private Boolean skipCFCOnError;
    private Boolean generateRestDoc;
    private Map restDocInfo;
    private Map appSettings;
    private String applicationCFCLoc;

    public AppNameRootPair(File appRoot, String appName) {
        this.appRoot = appRoot;
        this.appName = appName;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * One-way: nothing here turns the flag back off.
     */
    public void setInitialized() {
        initialized = true;
    }

    public String getAppKey() {
        // Null while no name is set. Otherwise "MyApp" gives "myapp", lower-cased with the default
        // locale.
        return appName == null ? null : appName.toLowerCase();
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public File getAppRoot() {
        return appRoot;
    }

    public File[] getRestDirectory() {
        return restDirectory;
    }

    public void setRestDirectory(File[] restDirectory) {
        this.restDirectory = restDirectory;
    }

    public Boolean getSkipCFCOnError() {
        return skipCFCOnError;
    }

    public void setSkipCFCOnError(Boolean skipCFCOnError) {
        this.skipCFCOnError = skipCFCOnError;
    }

    public Boolean getGenrateRestDoc() {
        return generateRestDoc;
    }

    public void setGenrateRestDoc(Boolean generateRestDoc) {
        this.generateRestDoc = generateRestDoc;
    }

    public void setRestDocInfo(Map restDocInfo) {
        this.restDocInfo = restDocInfo;
    }

    public void setAppSettings(Map appSettings) {
        this.appSettings = appSettings;
    }

    public void setApplicationCFCLoc(String applicationCFCLoc) {
        this.applicationCFCLoc = applicationCFCLoc;
    }
}
