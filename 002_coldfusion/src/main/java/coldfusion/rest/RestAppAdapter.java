/*
 * Works out the REST settings for an application root lazily: each public getter returns the value
 * cached on the AppNameRootPair and, when it is absent and the root is not yet initialized, runs
 * initialize to fill it. initialize searches upward from the app root for Application.cfc, then
 * Application.cfm; for a CFC it reads this.restsettings through AppEventInvoker under a temporary
 * FusionContext, for a .cfm it includes the page to learn the application name, and with neither
 * it applies defaults. A thread-local list of CFC paths being initialized stops recursive
 * initialization. A root ends initialized without an app name only by InvalidApplicationException.
 */
package coldfusion.rest;

import coldfusion.filter.CfincludeFilter;
import coldfusion.filter.FusionContext;
import coldfusion.rest.core.AppNameRootPair;
import coldfusion.rest.servlet.CFRestServlet;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RestAppAdapter {

    /**
     * Unlike the other getters, this initializes whenever the root is uninitialized, even if a key
     * is already present.
     */
    public static String getAppKey(AppNameRootPair root) {
        if (!root.isInitialized()) {
            initialize(root);
        }
        return root.getAppKey();
    }

    public static String getAppName(AppNameRootPair root) {
        String appName = root.getAppName();
        if (appName == null && !root.isInitialized()) {
            initialize(root);
            appName = root.getAppName();
        }
        return appName;
    }

    public static File[] getRestDirectory(AppNameRootPair root) {
        File[] path = root.getRestDirectory();
        if (path == null && !root.isInitialized()) {
            initialize(root);
            path = root.getRestDirectory();
        }
        return path;
    }

    /**
     * A null root gives false, while a value still unset after initialization gives true; for
     * example an initialized root with a null setting returns true.
     */
    public static boolean getSkipCFCOnError(AppNameRootPair root) {
        Boolean skip = false;
        if (root != null) {
            skip = root.getSkipCFCOnError();
            if ((skip == null) && !root.isInitialized()) {
                initialize(root);
                skip = root.getSkipCFCOnError();
                if (skip == null) {
                    skip = true;
                }
            }
        }
        return skip != null ? skip : true;
    }

    /**
     * Failures other than recursion are swallowed when the root already has an app name, so
     * initialization can finish with only some settings filled in.
     */
    private static void initialize(AppNameRootPair root) {
        String appName = root.getAppName();
        java.io.File appPath = root.getAppRoot();

        boolean isCFC = false;
        File applicationFile = getApplicationFile(appPath);
        if (applicationFile != null) {
            // Rechecks that the found path is a regular file, and marks the CFC case by its
            // extension.
            if (!applicationFile.isFile()) {
                applicationFile = null;
            } else if (applicationFile.getPath().endsWith(".cfc")) {
                isCFC = true;
            }
        }

        Map appSettings = null;

        if (applicationFile != null) {

            String cfcPath = applicationFile.getPath();

            if (isCFC == true) {
                try {
                    appSettings = getRestSetting(cfcPath);

                    root.setApplicationCFCLoc(cfcPath);

                    List directory = null;
                    Boolean skipCFCOnError = null;
                    Boolean generateRestDoc = null;


                    if (appSettings != null) {
                        appName = (String) appSettings.get("name");
                        directory = (java.util.List) appSettings.get("cfclocation");
                        Object skip = appSettings.get("skipcfcwitherror");
                        Object genrateDoc = appSettings.get("generateRestDoc");
                        // When restsettings omit them, generateRestDoc defaults to true and
                        // skipcfcwitherror to false.
                        generateRestDoc = genrateDoc == null ? true : Cast._boolean(genrateDoc);
                        skipCFCOnError = skip == null ? false : Cast._boolean(skip);
                        root.setGenrateRestDoc(generateRestDoc);
                        Map restDocInfo = (Map) appSettings.get("restDocInfo");
                        if (restDocInfo != null) {
                            root.setRestDocInfo(restDocInfo);
                        }
                    }

                    if (root.getAppName() == null && appName != null) {
                        root.setAppName(appName);
                    }

                    root.setAppSettings(appSettings);

                    // Each cfclocation entry becomes a REST directory; with none, the app root
                    // itself is the only directory.
                    if (directory != null) {
                        java.io.File[] restDirectory = new java.io.File[directory.size()];
                        for (int i = 0; i < directory.size(); i++) {
                            java.io.File file = new java.io.File((String) directory.get(i));
                            restDirectory[i] = file;
                        }
                        root.setRestDirectory(restDirectory);
                    } else {
                        java.io.File[] restDirectory = new java.io.File[1];
                        restDirectory[0] = appPath;
                        root.setRestDirectory(restDirectory);
                    }

                    if (skipCFCOnError != null) {
                        root.setSkipCFCOnError(skipCFCOnError);
                    } else {
                        root.setSkipCFCOnError(false);
                    }

                } catch (CFRestServlet.RecursiveApplicationInitializationException e) {
                    throw e;
                } catch (Throwable e) {
                    if (root.getAppName() == null) {
                        throw asUnchecked(e);
                    }
                }
            } else {
                // Application.cfm case: the page is run only to read the application name it sets,
                // and the app root is the REST directory.
                CfincludeFilter cfinclude = new CfincludeFilter();
                try {
                    FusionContext fusionContext = getFusionContext(cfcPath);
                    cfinclude.include(cfcPath, fusionContext);

                    if (root.getAppName() == null) {
                        appName = fusionContext.getApplicationName();
                        root.setAppName(appName);
                    }
                    java.io.File[] restDirectory = new java.io.File[1];
                    restDirectory[0] = appPath;
                    root.setRestDirectory(restDirectory);

                    root.setSkipCFCOnError(false);
                } catch (Throwable e) {
                    if (root.getAppName() == null) {
                        throw asUnchecked(e);
                    }
                }
            }
        } else {

            // No Application file anywhere up the tree: defaults only, and the app name must
            // already be on the root or the check below fails.
            root.setSkipCFCOnError(false);
            java.io.File[] restDirectory = new java.io.File[1];
            restDirectory[0] = appPath;

            root.setRestDirectory(restDirectory);
            root.setGenrateRestDoc(true);
            root.setRestDocInfo(null);
        }

        // Marked before the name check, so a root that fails here is not re-initialized by later
        // getter calls; getAppName then just returns null.
        root.setInitialized();
        if (root.getAppName() == null) {
            throw new InvalidApplicationException(root.getAppRoot().getPath());
        }
    }

    private static RuntimeException asUnchecked(Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    /**
     * Climbs parent directories until a file is found or the filesystem root is passed; for /a/b
     * with only /a/Application.cfm present it returns /a/Application.cfm.
     */
    private static File getApplicationFile(File appPath) {
        if (appPath == null) {
            return null;
        }
        File applicationFile = new File(appPath, "Application.cfc");
        if (!applicationFile.isFile()) {
            applicationFile = new File(appPath, "Application.cfm");
            if (!applicationFile.isFile()) {
                applicationFile = getApplicationFile(appPath.getParentFile());
            }
        }
        return applicationFile;
    }

    /**
     * Runs the Application.cfc under its own FusionContext and returns its restsettings plus its
     * name, restoring the previous context on every path. The lower-cased path is the recursion
     * key, so case variants of one path count as the same application.
     */
    private static Map getRestSetting(String cfcPath) throws Throwable {
        Map result = null;
        FusionContext fusionContext = getFusionContext(cfcPath);
        FusionContext oldFusionContext = FusionContext.setCurrent(fusionContext);
        java.util.List<String> initializingApplications = RestInitThreadlocal.getInitializingApplications();
        if (initializingApplications.contains(cfcPath.toLowerCase())) {
            FusionContext.setCurrent(oldFusionContext);
            throw new CFRestServlet.RecursiveApplicationInitializationException(cfcPath);
        }

        initializingApplications.add(cfcPath.toLowerCase());
        try {

            coldfusion.runtime.AppEventInvoker appProxy = new coldfusion.runtime.AppEventInvoker(cfcPath);
            Map thisScope = appProxy.getThisScope();
            // Without restsettings the result is a new Struct holding only the name.
            result = (Map) thisScope.get("restsettings");
            if (result != null) {
                result.put("name", thisScope.get("name"));
                String cfcLoc = (String) result.get("cfclocation");
                if (cfcLoc != null) {
                    java.util.List<String> list = new java.util.ArrayList<String>();
                    // cfclocation is a comma-separated string; each part is expanded against the
                    // page context, and the raw part is kept when the expanded path does not
                    // exist, for example "/api,rest" gives two entries.
                    java.util.StringTokenizer t = new java.util.StringTokenizer(cfcLoc, ",");
                    while (t.hasMoreTokens()) {
                        String nextToken = t.nextToken();
                        String loc = coldfusion.util.Utils.expandPath(nextToken, fusionContext.pageContext);
                        if (!(new File(loc)).exists()) {
                            loc = nextToken;
                        }
                        list.add(loc);
                    }

                    result.put("cfclocation", list);
                }
            } else {
                result = new Struct();
                result.put("name", thisScope.get("name"));
            }
        } finally {
            coldfusion.filter.FusionContext.setCurrent(oldFusionContext);
            initializingApplications.remove(cfcPath.toLowerCase());
        }
        return result;
    }

    /**
     * Builds a stand-alone context with dummy request and response objects writing into an
     * in-memory buffer, using the CFC servlet or, when that is null, the CFM servlet; errors from
     * symbol table setup are ignored.
     */
    private static FusionContext getFusionContext(String cfcPath) {
        coldfusion.cfc.DummyHttpServletRequest request = null;
        coldfusion.cfc.DummyHttpServletResponse response = null;
        FusionContext fusionContext = new FusionContext();
        fusionContext.setUseMappings(true);
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        if (request == null) {
            request = new coldfusion.cfc.DummyHttpServletRequest(cfcPath);
        }
        if (baos != null || response == null) {
            response = new coldfusion.cfc.DummyHttpServletResponse(baos);
        }
        Object cfcServlet = coldfusion.xml.rpc.CFCServlet.getCFCServlet();
        if (cfcServlet == null) {
            cfcServlet = coldfusion.CfmServlet.getCfmServlet();
        }
        fusionContext.setServletObjects((javax.servlet.Servlet) cfcServlet, request, response);

        fusionContext.setPagePath(cfcPath);

        try {
            fusionContext.SymTab_initForRequest(false);
        } catch (Throwable e) {
        }

        return fusionContext;

    }

    /**
     * path holds the app root whose application could not be named.
     */
    public static class InvalidApplicationException extends ApplicationException {

        public String path;

        public InvalidApplicationException(String path) {
            this.path = path;
        }
    }
}
