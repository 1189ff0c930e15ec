/*
 * Starts and stops the server's services. start() runs a fixed series of setup steps, and most of
 * them build or look up a service and register it with ServiceFactory; stop() fetches the
 * registered services back and stops them. Most module-backed steps share one pattern:
 * _setupService checks the installed-bundles list and deploys the named module into the one static
 * Felix framework, then the method fetches the module's OSGi service from the framework's bundle
 * context (through AccessController.doPrivileged when a security manager is installed). Other
 * services are built directly from XML files that getFile resolves under the lib directory, or
 * from in-memory copies of them under AWS Lambda. The static paths set by the constructor, the
 * felix field set by startFelixContainer, and the loadingServicesAtStartup/onStartNewInstalls pair
 * are shared by every step. The constructor must therefore run before any path-based setup, and
 * startFelixContainer before any bundle lookup.
 */
package coldfusion.server;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.bootstrap.BootstrapClassLoader;
import coldfusion.bootstrap.ClassloaderHelper;
import coldfusion.bootstrap.FelixClassloader;
import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.cloud.VendorCredentialService;
import coldfusion.cloud.config.CloudConfigService;
import coldfusion.compiler.NeoTranslator;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.graphql.client.GraphQLConfigService;
import coldfusion.java.LanguageImpl;
import coldfusion.jsp.JavaCompiler;
import coldfusion.license.LicenseServiceImpl;
import coldfusion.license.UsageAnalytics.UsageLoggerTimer;
import coldfusion.log.CFLogLevel;
import coldfusion.log.CFLogs;
import coldfusion.log.LogService;
import coldfusion.log.Logger;
import coldfusion.nosql.NoSQLServiceImpl;
import coldfusion.osgi.services.ApacheDerbyService;
import coldfusion.osgi.services.AwsLambdaService;
import coldfusion.osgi.services.AzureBlobModuleService;
import coldfusion.osgi.services.CachingService;
import coldfusion.osgi.services.CronService;
import coldfusion.osgi.services.DB2DriverService;
import coldfusion.osgi.services.DynamoDBService;
import coldfusion.osgi.services.ExcelService;
import coldfusion.osgi.services.FTPService;
import coldfusion.osgi.services.FirestoreService;
import coldfusion.osgi.services.GraphQLClientService;
import coldfusion.osgi.services.ImageService;
import coldfusion.osgi.services.InformixDriverService;
import coldfusion.osgi.services.JadoZoomDriverService;
import coldfusion.osgi.services.MySQLDriverService;
import coldfusion.osgi.services.OracleDriverService;
import coldfusion.osgi.services.PDFService;
import coldfusion.osgi.services.PostgreSQLDriverService;
import coldfusion.osgi.services.PresentationService;
import coldfusion.osgi.services.PrintService;
import coldfusion.osgi.services.PubSubService;
import coldfusion.osgi.services.S3ModuleService;
import coldfusion.osgi.services.SQLServerDriverService;
import coldfusion.osgi.services.SamlService;
import coldfusion.osgi.services.SequeLinkDriverService;
import coldfusion.osgi.services.SessionStorageService;
import coldfusion.osgi.services.StorageService;
import coldfusion.osgi.services.SybaseDriverService;
import coldfusion.rest.JaxRsAppEventListener;
import coldfusion.rest.JaxRsServiceImpl;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ClientScopeService;
import coldfusion.runtime.ClientScopeServiceImpl;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.ProxyFactory;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.dotnet.DotNetServiceImpl;
import coldfusion.scheduling.Scheduler;
import coldfusion.server.felix.FelixUtil;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.server.j2ee.sql.pool.JDBCManager;
import coldfusion.serverless.InMemoryFile;
import coldfusion.serverless.InMemoryOutputStream;
import coldfusion.serverless.LambdaXRayService;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.sql.Executive;
import coldfusion.tagext.lang.RegistryServiceImpl;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.watch.WatchServiceImpl;
import coldfusion.xml.rpc.CFCServlet;

import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

import javax.imageio.spi.IIORegistry;
import javax.net.ssl.SSLContext;
import javax.servlet.ServletContext;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.StringMap;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

/**
 * CFService - the skeleton class for extension in this package.
 *
 *
 */
public abstract class CFService {

    /**
     * Install root with the platform separator appended. Every lib, logs, bin, stubs and registry
     * path in this class is built by plain string concatenation onto it, so it must end in a
     * separator. It is set only by the constructor and is static, so a second instance overwrites
     * it for all callers.
     */
    public static String _path; // global path

    /**
     * The same install root without the trailing separator. It is passed to Executive,
     * NoSQLServiceImpl, SecurityManager and the archive service, and it keys the usage logger
     * timer through getRoot.
     */
    public static String _rootdir; // root directory of ColdFusion installation

    /**
     * Read once in the static initializer, before any constructor appends it to _path.
     */
    private static String _sep;

    /**
     * Static, so the last constructor or setContext call wins for every instance and for the
     * static setup methods. setupJaxrs, setupSecurity, setupWebSocketService and
     * getBootStrapClassPath read it, and it stays null when an instance is built with the
     * one-argument constructor.
     */
    public static ServletContext context; // servlet context for plugin

    /**
     * True when the constructor can load jrunx.kernel.JRun. setupSecurity passes it to
     * SecurityHelper.
     */
    public static boolean _isJRun;
    /**
     * True when the constructor can load the launcher class. When true, start() skips the EULA
     * check, and setupMonitoringService hands the flag to the monitoring module.
     */
    public static boolean _isStandalone;
    protected String _appServer;
    
    /**
     * Null unless setupGrootEnvironment found the lib directory under the apim.home property.
     * setupGrootServer and stopGrootServer do nothing without it.
     */
    private ClassLoader grootClassLoader = null;
    
    /**
     * Holds the Boolean returned by startAPIMasInVM. stopGrootServer only calls stop when this is
     * true, so a server that never started is never stopped.
     */
    private boolean apiManagerStarted = false;

    /**
     * Name of the system property read by setupGrootEnvironment. Its value is trimmed of trailing
     * slashes, written back, and later used to build the log4j configuration path.
     */
    public static final String GROOT_HOME = "apim.home";

    /**
     * File name of the installed-bundles list in lib. _setupService (through
     * getBundleDependencyFile) and setupGraphQLConfigService use it to decide whether a module is
     * present.
     */
    public static final String INSTALLED_BUNDLES_TXT = "installedBundles.txt";
    
    /**
     * Key looked up in lib/licenseinfo.properties. Unless its value equals "true" ignoring case,
     * start() exits the JVM when running neither standalone nor under Lambda.
     */
    public static final String EULA_ACCEPTED = "EULA_ACCEPTED";

    /**
     * Felix configuration key. startFelixContainer fills it from CFLogLevel.getFelixLogLevel
     * before creating the framework.
     */
    public static final String FELIX_LOG_LEVEL = "felix.log.level";

    /**
     * Names of bundles newly installed during this startup, used as keys. While
     * loadingServicesAtStartup is true, _setupService treats a listed bundle as already deployed
     * and skips deploying it again. start() rewrites the installed-bundles file when the map is
     * non-empty, then sets it back to null.
     */
    public static Map<String, String> onStartNewInstalls = null;
    static {
        // Runs once when the class loads, so _sep is ready before the first constructor builds
        // _path from it.
        _sep = System.getProperty("file.separator");
        _isJRun = false;
		_isStandalone = false;
    }

    /**
     * Sets the shared static paths, then probes for two marker classes to decide the JRun and
     * standalone flags. For example, rootPath "/opt/cf" on Unix gives _path "/opt/cf/" and
     * _rootdir "/opt/cf".
     */
    public CFService(String rootPath) {
        _path = rootPath + _sep;
        _rootdir = rootPath;
        try {
            // Class.forName loads and initialises the class. Catching NoClassDefFoundError as well
            // as ClassNotFoundException means a class that is found but cannot link still just
            // yields false instead of failing construction.
            Class.forName("jrunx.kernel.JRun");
            _isJRun = true;
        } catch (ClassNotFoundException e) {
            _isJRun = false;
        } catch (NoClassDefFoundError e1){
            _isJRun = false;
        }
        try {
            // Same probe pattern as above: any load failure leaves the standalone flag false.
            Class.forName("com.adobe.coldfusion.launcher.Launcher");
            _isStandalone = true;
        } catch (ClassNotFoundException e) {
            _isStandalone = false;
        } catch (NoClassDefFoundError e1){
            _isStandalone = false;
        }
    }

    /**
     * Runs the path setup first, then stores the servlet context in the static field through this.
     * The context is therefore visible to every static setup method, not only to this instance.
     */
    public CFService(String rootPath, ServletContext context) {
        this(rootPath);
        this.context = context;
    }

    /**
     * Returns the static field, so every instance sees the same value, including one set by
     * another instance.
     */
    public ServletContext getContext() {
        return this.context;
    }

    /**
     * Overwrites the static field for every instance and for the static setup methods that read
     * it.
     */
    public void setContext(ServletContext context) {
        this.context = context;
    }
    /**
     * Loads the X-Ray implementation by name through reflection, so the class is only needed when
     * start() calls this step, which it does only under Lambda. The class must have a public
     * no-argument constructor, or getConstructor throws and start() logs the failure.
     */
    public static void setupLambdaXRay() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "AWS Lambda XRay"));
        Class<?> clazz = Class.forName("coldfusion.serverless.aws.xray.LambdaXRayServiceImpl");
        Constructor<?> ctor = clazz.getConstructor();
        LambdaXRayService xRayService = (LambdaXRayService) ctor.newInstance();
        ServiceFactory.setLambdaXRayService(xRayService);
    }

    /** Initialization of performance counter plugin */

    public abstract void setupMetrics() throws Exception;

    /**
     * Initialization of scheduler plugin, task plugin uses this.
     *
     * @throws Exception
     */
    public static void setupScheduler() throws Exception {
        // Builds the built-in Scheduler directly; it is not a Felix module. It is started before
        // it is registered, so if start throws, ServiceFactory never holds a scheduler and stop()
        // finds null.
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "scheduler"));
        SchedulerService scheduler = new Scheduler();
        scheduler.start();
        ServiceFactory.setSchedulerService(scheduler);
    }

    /**
     * Initialization of Usage Data Logging
     */

    public void setupUsageDataLog() throws Exception {
        // Needs the license service that setupLicense registers. If that service is missing or
        // does not check usage, nothing is scheduled.
        LicenseService ls = ServiceFactory.getLicenseService();
        if (ls != null && ls.isCheckUsage()) {
            // Period in minutes: 5 under Lambda, 1440 (one day) otherwise. Below it becomes
            // milliseconds, e.g. 1440*60*1000 = 86,400,000, which still fits in an int.
            int callPeriodInMinutes = ServerlessUtil.isLambdaEnv() ? 5 : 1440;
            CFLogs.USAGEDATA_LOG.debug(RB.getString(this, "CFService.service.start", "LicensingAnalyticsInfo"));
            // The timer task is obtained per root directory. stop() fetches it again with the same
            // getRoot() value to stop it.
            UsageLoggerTimer usageLoggerTimer = UsageLoggerTimer.getTimer(getRoot());
            // A new java.util.Timer is created and not kept in a field. Shutdown therefore goes
            // through the UsageLoggerTimer task in stop() rather than through this Timer.
            Timer timer = new Timer();
            // When server start, schedule a fixed-rate usage data collection
            // task.
            timer.scheduleAtFixedRate(usageLoggerTimer, 0, callPeriodInMinutes * 60 * 1000);
        }
    }

    /**
     * Initialization of image service
     *
     * @throws Exception
     */
    public static void setupImageService(final String version) throws Exception {
        // First of the module-backed setups. The module is deployed by name, its service is
        // fetched from Felix by interface name and registered with ServiceFactory, and it is not
        // started here. start() passes null as the version, which lets _setupService pick the
        // version to install.
        final String bundleName = "image";
        // _setupService returns false when the module is not in the installed-bundles list or when
        // felix was never created. The method then returns and no image service is registered.
        if (!(_setupService(bundleName, version))) {
            return;
        }
        // This local BundleContext shadows the static ServletContext field of the same name for
        // the rest of the method. felix is non-null here because _setupService only returns true
        // when it is set.
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        // With a security manager installed, the lookup runs in a privileged block, so the
        // permission check stops at this class's frames instead of also checking its callers.
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(ImageService.class.getName());
                }
            });
        } else {
            // getServiceReference returns null when no bundle has registered a service under that
            // interface name, so serviceReg can be null if the module did not publish one.
            serviceReg = context.getServiceReference(ImageService.class.getName());
        }
        ImageService imageService;
        if(System.getSecurityManager() != null) {
            // The service is fetched separately from the reference and under the same privileged
            // rule, because getService is also subject to the security manager.
            imageService = (ImageService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (ImageService) context.getService(serviceReg);
                }
            });
        } else {
            imageService = (ImageService) context.getService(serviceReg);
        }
        // Registered only; nothing in this class calls start on the image service.
        ServiceFactory.setImageService(imageService);
    }

    /**
     * Initialization of caching service
     *
     * @throws Exception
     */
    public static void setupCachingService(final String version) throws Exception {
        // Same deploy-and-lookup pattern as the image service, for the "caching" module and the
        // CachingService interface. The service is registered without being started.
        final String bundleName = "caching";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(CachingService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(CachingService.class.getName());
        }
        CachingService cs;
        if (System.getSecurityManager() != null) {
            cs = (CachingService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (CachingService) context.getService(serviceReg);
                }
            });
        } else {
            cs = (CachingService) context.getService(serviceReg);
        }
        // Registered without a start call, unlike mail and search, which this class starts after
        // registering.
        ServiceFactory.setCachingService(cs);
    }


    /**
     * Always "lib". getFile, getLibPath and setupMonitoringService join it to _path, so changing
     * it moves every configuration file lookup in this class.
     */
    public static String getXMLFileDir() {
        return "lib";
    }

    /**
     * Java security policy file
     *
     * @return String
     */
    public String getJavaPolicyFile() {
        // For _path "/opt/cf/" on Unix this yields "/opt/cf/lib/coldfusion.policy".
        StringBuffer sb = new StringBuffer();
        sb.append(_path).append("lib").append(_sep).append("coldfusion.policy");
        return sb.toString();
    }

    /**
     * Built like the policy path above, e.g. "/opt/cf/lib/neo_jaas.policy".
     */
    public String getJassPolicyFile() {
        StringBuffer sb = new StringBuffer();
        sb.append(_path).append("lib").append(_sep).append("neo_jaas.policy");
        return sb.toString();
    }

    /**
     * jvm.config file location
     *
     * @return String
     */
    public String getJvmConfigFile() {
        // For _path "/opt/cf/" this yields "/opt/cf/bin/jvm.config".
        StringBuffer sb = new StringBuffer();
        sb.append(_path).append("bin").append(_sep).append("jvm.config");
        return sb.toString();
    }

    /** Location to registry */
    public static String getRegistryDir() {
        // Joined with forward slashes rather than _sep, e.g. "/opt/cf/registry/cf.registry". Java
        // accepts these on Windows as well. setupRegistry opens the registry data file from this
        // path.
        return _path + "registry/cf.registry";
    }

    /**
     * cf deploy path
     *
     * @return String cf deploy path
     */
    public static String getPath() {
        // Null until a constructor has run. getLibPath checks for that, while the other path
        // builders here would produce strings starting with "null".
        return _path;
    }

    /**
     * cf root dir path
     *
     * @return String cf root dir path
     */
    public static String getRoot() {
        return _rootdir;
    }

    /**
     * Builds the SQL executive from the drivers and datasources files plus the install root,
     * starts it, then registers it. In start() this runs only after every database driver module
     * step has been attempted.
     */
    public static void setupSql() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "sql"));
        // Both files come from getFile, so under Lambda they are in-memory copies rather than the
        // files on disk.
        Executive exec = new Executive(getFile("neo-drivers.xml"), getFile("neo-datasource.xml"), _rootdir);
        exec.start();
        ServiceFactory.setDataSourceService(exec);
    }

	public static void setupNoSql(final String version) throws Exception {
		// Registered before start() is called, the reverse of setupSql, so ServiceFactory already
		// returns this instance while it is starting. The version argument is not read.
		NoSQLServiceImpl noSQLService = new NoSQLServiceImpl(getFile("neo-nosql-datasource.xml"), _rootdir);
		ServiceFactory.setNoSQLService(noSQLService);
		noSQLService.start();
	}

    /**
     * Only deploys the cfmongodb module. No service is fetched or registered, so the early return
     * and falling through end the same way.
     */
    public static void setupMongoDB(final String version) throws Exception {
        String bundleName = "cfmongodb";
        if (!(_setupService(bundleName, version))) {
            return;
        }
    }

    /**
     * Resolves a name under _path + "lib", e.g. "neo-security.xml" becomes
     * "/opt/cf/lib/neo-security.xml". Outside Lambda the plain File is returned whether or not it
     * exists; under Lambda the two-argument overload returns an in-memory copy.
     */
    public static File getFile(String fName) {
        File file = new File(_path + getXMLFileDir() + _sep + fName);
        if(ServerlessUtil.isLambdaEnv()) {
            return getFile(fName, file);
        }
        return file;
    }

    /**
     * Creates an InMemoryFile with the given name and copies the disk file's bytes into it through
     * InMemoryOutputStream. Any exception is caught. Because the return sits in finally, the
     * caller gets the InMemoryFile, possibly empty, unless its own constructor failed, in which
     * case the result is null.
     */
    public static InMemoryFile getFile(String fName, File f) {
        InMemoryFile mFile = null;
        try {
            mFile = new InMemoryFile(fName, f);
            FileInputStream is = new FileInputStream(f);
            byte[] src = new byte[is.available()];
            is.read(src);
            is.close();
            InMemoryOutputStream os = new InMemoryOutputStream(mFile);
            os.write(src);
            os.close();
        } catch (Exception e) {
            // A missing file makes FileInputStream throw, but that case is not logged. Only
            // failures on a file that exists reach the server log.
            if (f.exists()) {
                CFLogs.SERVER_LOG.error(e);
            }
        } finally {
            return mFile;
        }
    }

    /**
     * Starts logging from neo-logging.xml into a directory chosen by environment. The "started"
     * message is written only after ls.start(), and the service is registered last. start() runs
     * this before every other step and aborts when it fails.
     */
    public static void setupLogger() throws Exception {
        String logDirectory = getLogDirectoryPath();
        LogService ls = new LogService(getFile("neo-logging.xml"), logDirectory);
        ls.start();
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "logging"));
        ServiceFactory.setLoggingService(ls);
    }

    /**
     * Under Lambda this is the fixed path "/tmp/cfusion/logs"; otherwise it is _path + "logs",
     * e.g. "/opt/cf/logs", with no trailing separator.
     */
    private static String getLogDirectoryPath() {
        if(ServerlessUtil.isLambdaEnv()) {
            return "/tmp/cfusion/logs";
        } else {
            return _path + "logs";
        }
    }

    /**
     * Adds the JsafeJCE security provider only when all of these hold: not under Lambda, not
     * disabled, licensed as enterprise or developer, and no provider named JsafeJCE already
     * installed. It relies on setupLicense having registered a license service, since the license
     * checks run whenever the first two conditions pass.
     */
    public static void setupCrypto() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "crypto"));
        // Boolean.getBoolean is true only when the system property coldfusion.disablejsafe exists
        // and equals "true", ignoring case.
        boolean disableJsafe = java.lang.Boolean.getBoolean("coldfusion.disablejsafe");
        int appServer = AppServerUtils.getAppServerType();
        int appServerVersion = AppServerUtils.getAppServerVersion();

        // Two application-server type and version combinations reported by AppServerUtils force
        // the provider off, whatever the system property says.
        if (appServer == 5 && appServerVersion < 7) {
            disableJsafe = true;
        }
        if (appServer == 2 && appServerVersion < 6) {
            disableJsafe = true;
        }
        LicenseService licenseService = ServiceFactory.getLicenseService();

        // The conditions are evaluated left to right, so under Lambda or when disabled, the
        // license service is never consulted.
        if (!ServerlessUtil.isLambdaEnv() && !disableJsafe && (licenseService.isEnterprise()|| licenseService.isDeveloper())
                && Security.getProvider("JsafeJCE") == null) {
            // An optional system property replaces the provider's default random algorithm through
            // a security property. A null or empty value leaves the default.
            String algo = System.getProperty("coldfusion.jsafe.defaultalgo");
            if (algo != null && algo.length() > 0) {
                Security.setProperty("com.rsa.crypto.default.random", algo);
            }
            try {
                // Only a FIPS 140 capable library gets a mode. If coldfusion.enablefipscrypto is
                // unset or false, mode 1 is set. If it is true, the self-test must pass before
                // mode 2 is set; a failed self-test logs a fatal message and returns before any
                // provider is added.
                if (CryptoJ.isFIPS140Compliant()) {
                    boolean fipsMode = java.lang.Boolean.getBoolean("coldfusion.enablefipscrypto");
                    if (!fipsMode) {
                        CryptoJ.setMode(1);
                    } else {
                        if (!(CryptoJ.selfTestPassed())) {
                            CFLogs.SERVER_LOG.fatal(RB.getString(CFService.class, "CFService.server.nojsafe", "Self Test failed"));
                            return;
                        }
                        CryptoJ.setMode(2);
                    }
                }

                if(System.getSecurityManager() == null) { // non-secure mode
                    Provider jsafe = new JsafeJCE();
                    // Security.addProvider returns the position given to the provider, or -1 when
                    // one with the same name is already installed. So the success message with
                    // version and info is logged only for a new installation.
                    int r = Security.addProvider(jsafe);
                    if (r > 0) {
                        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.server.jsafeok", Double.toString(jsafe.getVersion()), jsafe.getInfo()));
                    }
                } else { // secure mode
                    // Under a security manager, adding a provider is a checked permission, so the
                    // same steps run privileged. Checked exceptions from run() arrive wrapped in
                    // PrivilegedActionException.
                    AccessController.doPrivileged ( new PrivilegedExceptionAction(){
                        public Object run() throws Exception {
                            Provider jsafe = new JsafeJCE();
                            int r = Security.addProvider(jsafe);
                            if (r > 0) {
                                CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.server.jsafeok", Double.toString(jsafe.getVersion()), jsafe.getInfo()));
                            }
                            return null;
                        }
                    });
                }
            } catch (Throwable e) {
                // Throwable is caught so a missing or broken crypto library never stops startup. A
                // PrivilegedActionException is unwrapped first, so the log shows the real cause
                // rather than the wrapper.
                Throwable cause = e;
                if (cause instanceof PrivilegedActionException) {
                    cause = ((PrivilegedActionException)cause).getException();
                }
                CFLogs.SERVER_LOG.error(RB.getString(CFService.class, "CFService.server.nojsafe", cause.toString()), cause);
            }
        }
    }

    /**
     * Deploys the "mail" module, fetches its MailSpoolService and registers it, then starts it.
     * stop() later stops it through ServiceFactory.
     */
    public static void setupMail(final String version) throws Exception {
        final String bundleName = "mail";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(MailSpoolService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(MailSpoolService.class.getName());
        }
        MailSpoolService mss;
        if(System.getSecurityManager() != null) {
            mss = (MailSpoolService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (MailSpoolService) context.getService(serviceReg);
                }
            });
        } else {
            mss = (MailSpoolService) context.getService(serviceReg);
        }
        // Registration comes before start, so if start throws, a spool service that failed to
        // start stays registered and stop() will still call stop on it.
        ServiceFactory.setMailSpoolService(mss);
        mss.start();
    }

    /**
     * Same lookup pattern for the "search" module and SolrService. Like mail, it is registered
     * first and then started, and stop() stops it.
     */
    public static void setupSolr(final String version) throws Exception {
        final String bundleName = "search";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(SolrService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(SolrService.class.getName());
        }
        SolrService solrService;
        if(System.getSecurityManager() != null) {
            solrService = (SolrService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (SolrService) context.getService(serviceReg);
                }
            });
        } else {
            solrService = (SolrService) context.getService(serviceReg);
        }
        // Registering before starting leaves the search service reachable from ServiceFactory
        // while it starts, and also after a failed start.
        ServiceFactory.setSolrService(solrService);
        solrService.start();
    }

    /**
     * Under Lambda the module system is not used: a serverless debug implementation is built by
     * reflection from neo-debug.xml and registered without a start call. Elsewhere the "debugger"
     * module's service is fetched, started, then registered.
     */
    @SuppressWarnings("Convert2Lambda")
    public static void setupDebugging(String version) throws Exception {
        if(ServerlessUtil.isLambdaEnv()) {
            CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "AWS Lambda XRay"));
            Class<?> clazz = Class.forName("coldfusion.serverless.debug.DebugServiceImpl");
            // The class must have a public constructor taking a File. getFile passes an
            // InMemoryFile under Lambda, which is a File subtype since getFile(String) returns it
            // as one.
            Constructor<?> ctor = clazz.getConstructor(File.class);
            DebuggingService debuggingService = (DebuggingService) ctor.newInstance(getFile("neo-debug.xml"));
            ServiceFactory.setDebuggingService(debuggingService);
            return;
        }
        final String bundleName = "debugger";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(DebuggingService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(DebuggingService.class.getName());
        }
        DebuggingService debuggingService;
        if(System.getSecurityManager() != null) {
            debuggingService = (DebuggingService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (DebuggingService) context.getService(serviceReg);
                }
            });
        } else {
            debuggingService = (DebuggingService) context.getService(serviceReg);
        }
        // Started before it is registered, the reverse of mail and search. If start throws, no
        // debugging service is registered and stop() skips it.
        debuggingService.start();
        ServiceFactory.setDebuggingService(debuggingService);
    }

    /**
     * Initialization of runtime plugin
     *
     * @throws Exception
     */
    public abstract void setupRuntime() throws Exception;

    /**
     * Initialization of cron plugin
     *
     */
    public static void setupCron(final String version) throws Exception {
        // Uses the "scheduler" module name but fetches CronService; this is separate from the
        // built-in Scheduler in setupScheduler. The service is started, then registered, and
        // stop() stops it.
        final String bundleName = "scheduler";
        if (!(_setupService(bundleName, version))) {
            return;
        }

        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() !=null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(CronService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(CronService.class.getName());
        }
        CronService cs;
        if(System.getSecurityManager() !=null) {
            cs = (CronService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (CronService) context.getService(serviceReg);
                }
            });
        } else {
            cs = (CronService) context.getService(serviceReg);
        }
        cs.start();
        ServiceFactory.setCronService(cs);
    }

    /**
     * Fetches the session storage service from the "redissessionstorage" module, registers it,
     * then asks the runtime service to initialise its session store with true. That last call
     * needs setupRuntime to have registered a runtime service, which start() does earlier.
     */
    public static void setupSessionStorageService(final String version) throws Exception {
        final String bundleName = "redissessionstorage";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(SessionStorageService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(SessionStorageService.class.getName());
        }
        SessionStorageService sessionStorageService;
        if(System.getSecurityManager() != null) {
            sessionStorageService = (SessionStorageService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (SessionStorageService) context.getService(serviceReg);
                }
            });
        } else {
            sessionStorageService = (SessionStorageService) context.getService(serviceReg);
        }
        ServiceFactory.setSessionStorageService(sessionStorageService);
        // Runs only after the storage service is registered, so whatever the runtime reads from
        // ServiceFactory while initialising can already find it.
        ServiceFactory.getRuntimeService().initSessionStore(true);
    }

    /**
     * Initialization of zip plugin
     *
     * @throws Exception
     */
    public static void setupZip(final String version) throws Exception {
        // Only deploys the "zip" module; nothing is fetched or registered.
        final String bundleName = "zip";
        if (!(_setupService(bundleName, version))) {
            return;
        }
    }

    /**
     * Initialization of clientstore plugin
     *
     * @throws Exception
     */
    public static void setupClientStorage() throws Exception {
        // Builds the client scope store from neo-clientstore.xml, starts it, then registers it.
        // stop() calls stop on it without a null check, inside a try that logs any failure.
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "client"));
        ClientScopeService clientScopeService = new ClientScopeServiceImpl(getFile("neo-clientstore.xml"));
        clientScopeService.start();
        ServiceFactory.setClientScopeService(clientScopeService);
    }

    /**
     * Convenience overload for normal startup, where loading does not go through the bootstrap
     * loader.
     */
    public static void setupXmlrpc(final String version) throws Exception {
        setupXmlrpc(version, false);
    }

    /**
     * After the "axis" module deploys, adds the matching axis jars to the bootstrap class loader,
     * builds XmlRpcServiceImpl by reflection from neo-xmlrpc.xml and the stubs directory, sets its
     * class path, registers it, starts it, and wires servlets. The version passed on to
     * addToClassPath is still null when the caller gave null, because _setupService only reassigns
     * its own parameter.
     */
    public static void setupXmlrpc(final String version, final boolean isCommandLineCompile) throws Exception {
        String bundleName = "axis";
        if (!(_setupService(bundleName, version))) {
            return;
        }

        // Only jars that FelixUtil lists as axis dependencies for this version are taken from
        // lib/bundleaxis. A missing directory adds nothing.
        List<URL> urls = addToClassPath(new File(getLibPath() + File.separator + "bundleaxis"), version);
        // A presized array lets toArray fill it in place instead of allocating a new one.
        URL[] fileURLs = new URL[urls.size()];
        addURLToSystemClassLoader(urls.toArray(fileURLs));

        File xconfig = getFile("neo-xmlrpc.xml");
        String stubDir = _path + "stubs";

        XmlRpcService xmls = null;
        
        // These argument types must match a public constructor of the implementation exactly, or
        // getConstructor throws and the catch below logs it.
        Class[] xmlrpcArgsClasses = new Class[] {File.class, String.class};
        Object [] xmlrpcArgs = new Object[] {xconfig, stubDir};
        
        try {
        	Class classDefxmlRpcServiceImpl;
        	
        	// Under Lambda or a command-line compile, the class is resolved through the bootstrap
        	// loader that just received the axis jars. Otherwise Class.forName uses this class's
        	// own loader. The true argument initialises the class as it loads.
        	if ((ServerlessUtil.isLambdaEnv()) || (isCommandLineCompile)) {
        		classDefxmlRpcServiceImpl = Class.forName("coldfusion.xml.rpc.module.XmlRpcServiceImpl", true, BootstrapClassLoader.instance());
        	} else {	
        		classDefxmlRpcServiceImpl = Class.forName("coldfusion.xml.rpc.module.XmlRpcServiceImpl");
        	}

        	Constructor xmlrpcArgsConstructor = classDefxmlRpcServiceImpl.getConstructor(xmlrpcArgsClasses);
	        // instantiateObject logs and returns null on its own failures. A null result therefore
	        // reaches the check below rather than the catch.
	        xmls = (XmlRpcService) instantiateObject(xmlrpcArgsConstructor, xmlrpcArgs);

        } catch (Throwable e) {
            CFLogs.SERVER_LOG.error(RB.getString(CFService.class, "CFService.server.initfailed", "axis", e.toString()), e);
        }
        // A failed construction leaves no XML-RPC service registered. stop() then finds null and
        // skips it.
        if (xmls == null) {
            return;
        }
        // The class path is set before start, using the servlet context's class path followed by
        // the compiler's.
        xmls.setClassPath(getBootStrapClassPath());
        ServiceFactory.setXmlRpcService(xmls);
        xmls.start();
        // When the service servlet already exists, both axis servlet wrappers are built from its
        // configuration. When it does not exist yet, nothing is wired here.
        CFCServlet cfcServlet = CFCServlet.getCFCServlet();
        if (cfcServlet != null) {
            cfcServlet.cfAxisServlet = xmls.initCFAxisServlet(cfcServlet.getServletConfig());
            cfcServlet.cfAxis2Servlet = xmls.initCFAxis2Servlet(cfcServlet.getServletConfig());
        }
    }

    /**
     * Calls the constructor and returns null on any Throwable. The failure is logged under the
     * "axis" label, matching its only caller, setupXmlrpc.
     */
    private static Object instantiateObject(Constructor constructor, Object[] arguments) {
    	Object object = null;

    	try {
			object = constructor.newInstance(arguments);
		} catch (Throwable e) {
            CFLogs.SERVER_LOG.error(RB.getString(CFService.class, "CFService.server.initfailed", "axis", e.toString()), e);
		}
		
		return object;
    }

    /**
     * Appends each URL to BootstrapClassLoader.instance() by calling URLClassLoader's protected
     * addURL through reflection with setAccessible(true). This only works if that loader is a
     * URLClassLoader. Any failure is printed to stderr, and any URLs after the failing one are not
     * added, because the loop is inside the try.
     */
    public static void addURLToSystemClassLoader(URL[] url) {
        BootstrapClassLoader loader = BootstrapClassLoader.instance();
        Class classLoaderClass = URLClassLoader.class;
        try {
            Method method = classLoaderClass.getDeclaredMethod("addURL", new Class[]{URL.class});
            method.setAccessible(true);
            for (int i=0; i<url.length; i++) {
                method.invoke(loader, new Object[]{(Object)url[i]});
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A directory adds the filtered jars from getJarsInDir. A plain file is added as a single URL,
     * and a malformed URL is printed to stderr. A missing path yields an empty list.
     */
    private static List<URL> addToClassPath(File axisLibDir, String version) {
		List<URL> cpList = new ArrayList<>();
        if(axisLibDir.exists()){
            if (axisLibDir.isDirectory()){
                cpList.addAll(getJarsInDir(axisLibDir, version));

            } else {
                try {
                    cpList.add(axisLibDir.toURL());
                } catch (MalformedURLException murl) {
                     System.err.println(murl.getMessage()+": url="+murl);
                }
            }

        }
        return cpList;
    }


    /**
     * Returns null instead of throwing, so getJarsInDir can skip a file whose URL cannot be
     * formed.
     */
    private static URL toURL(File file){
        try {
            return file.toURL();
        }catch(MalformedURLException e){
            return null;
        }
    }

    /**
     * Keeps files whose exact names appear in FelixUtil's axis dependency list for this version
     * and that end in .jar or .zip. For example, files [a.jar, b.txt, c.jar] with the list [a.jar,
     * b.txt] give only the URL of a.jar. listFiles returns null for a non-directory; the only
     * caller checks isDirectory first.
     */
    public static List getJarsInDir(File axisLibDir, String version){
        // add all jars in the directories...
        List list = new Vector();

        File[] libFiles = axisLibDir.listFiles();
        List<String> jarsApplicableToCurrentAxisVersion = FelixUtil.getAxisDependencies("axis", version);
        for(int i=0; i<libFiles.length; i++) {
            String fileName = libFiles[i].getName();
            if(jarsApplicableToCurrentAxisVersion.contains(fileName)) {
                if(fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
                    URL url = toURL(libFiles[i]);
                    if(url != null)
                        list.add(url);
                }
            }
        }

        return list;
    }

    /**
     * Initialization of jax-rx plugin
     *
     * @throws Exception
     */
    public static void setupJaxrs(final String version) throws Exception {
        // Not gated by a module check: bundleName is used only in the final log message. The
        // service is built from neo-jaxrs.xml and the static servlet context, and an application
        // event listener is added. It is started before it is registered.
        final String bundleName = "rest";

        JaxRsService jaxrs = null;
        File config = getFile("neo-jaxrs.xml");
        jaxrs = new JaxRsServiceImpl(config, context);
        JaxRsAppEventListener listener = new JaxRsAppEventListener();
        EventListeners.addApplicationEventListener(listener);
        jaxrs.start();
        ServiceFactory.setJaxRsService(jaxrs);
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", bundleName));
    }

    /**
     * Joins the servlet context's class path, when a context exists, with the compiler's class
     * path, separated by File.pathSeparatorChar. Without a context the result begins with the
     * separator, e.g. ":/opt/cf/lib/x.jar" on Unix.
     */
    public static String getBootStrapClassPath() {
        JavaCompiler compiler = new JavaCompiler();
        StringBuffer buf = new StringBuffer();
        if (context != null) {
            buf = new StringBuffer(JavaCompiler.createClasspath(context));
        }
        buf.append(File.pathSeparatorChar);
        buf.append(compiler.getClasspath());
        return buf.toString();
    }

    /**
     * Initialization of charting service
     *
     * @throws Exception
     */
    public static void setupGraphing(final String version) throws Exception {
        // Fetches GraphingService from the "chart" module, starts it, then registers it through
        // setNewGraphingService. stop() reads it back with getNewGraphingService.
        final String bundleName = "chart";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(GraphingService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(GraphingService.class.getName());
        }
        GraphingService gs;
        if(System.getSecurityManager() != null) {
            gs = (GraphingService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (GraphingService) context.getService(serviceReg);
                }
            });
        } else {
            gs = (GraphingService) context.getService(serviceReg);
        }
        gs.start();
        ServiceFactory.setNewGraphingService(gs);
    }

    /**
     * Initialization of Archive/Deploy plugin
     *
     * @throws Exception
     */
    public static void setupArchiveDeploy() throws Exception {
        // The archive/deploy service comes from FeatureRouter rather than a module. It is built
        // from neo-archivedeploy.xml and the install root, started, then registered.
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "archive"));
        File aconfig = getFile("neo-archivedeploy.xml");
        ArchiveDeployService ads = FeatureRouter.getInstance().createArchiveDeployService(aconfig, _rootdir);
        ads.start();
        ServiceFactory.setArchiveDeployService(ads);
    }

    /**
     * Initialization of registry plugin
     *
     * @throws Exception
     */
    public static void setupRegistry() throws Exception {
        // Pairs the registry data file at getRegistryDir with the neo-registry.xml configuration.
        // start() skips this step under Lambda, so no registry service exists there and stop()
        // skips it.
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "registry"));
        File rfile = new File(getRegistryDir());
        File rconffile = getFile("neo-registry.xml");
        RegistryService rs = new RegistryServiceImpl(rfile, rconffile);
        rs.start();
        ServiceFactory.setRegistryService(rs);
    }

    /**
     * Registers the license service read from license.properties. start() runs it early because
     * setupCrypto and setupUsageDataLog both query it, and stop() uses it again for the usage
     * timer.
     */
    public static void setupLicense() throws Exception {
    	CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "license"));
        File lfile = getFile("license.properties");
        LicenseService ls = new LicenseServiceImpl(lfile);
        ls.start();
        ServiceFactory.setLicenseService(ls);
    }
    /**
     * If the response file exists at the fixed Lambda task path, activates the license offline
     * from it, and marks the serverless license valid only when the resulting key is an enterprise
     * key. Otherwise calls init on the license service. The cast requires the registered service
     * to be a LicenseServiceImpl.
     */
    private static void configureOfflineLicense() throws Exception {
        String responsePath = "/var/task/cfusion/lib/.config/ResponseCode.json";
        LicenseService ls = ServiceFactory.getLicenseService();
        if (new File(responsePath).exists()) {
            ((LicenseServiceImpl)ls).activateCFWithOfflineResponseForServerless(responsePath);
            if(ls.isEntKey(ls.getLicenseKey())) {
                ServerlessUtil.setIsValidLicense(true);
            }
        } else {
            ls.init();
        }
    }


    /**
     * Initialization of security service
     *
     * @throws Exception
     */

    public void setupSecurity() throws Exception {
        // Non-static because SecurityHelper is given this instance. The SecurityService is the
        // server's own coldfusion.security.SecurityManager, not java.lang.SecurityManager. It is
        // built from the security config, password and custom roles files plus the servlet
        // context, started, then registered.
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "security"));
        File config = getFile("neo-security.xml");
        File password = getFile("password.properties");
        File roles = getFile("customroles.properties");
        SecurityHelper helper = new SecurityHelper(this, _isJRun);

        // All three files come from getFile, so under Lambda they are in-memory copies. A missing
        // roles or password file still yields a File object here.
        SecurityService sc = new coldfusion.security.SecurityManager(config, password, roles, _rootdir, helper, context);
        sc.start();
        ServiceFactory.setSecurityService(sc);
    }

    /**
     *  @throws Exception
     * Initialization of documentservice
     *
     */
    public static void setupDocument(final String version) throws Exception {
        // Fetches DocumentService from the "document" module, registers it, then starts it. stop()
        // stops it.
        final String bundleName = "document";
        if (!(_setupService(bundleName, version))) {
            return;
        }

        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;

        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(DocumentService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(DocumentService.class.getName());
        }
        DocumentService docService;

        if(System.getSecurityManager() != null) {
            docService = (DocumentService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (DocumentService) context.getService(serviceReg);
                }
            });
        } else {
            docService = (DocumentService) context.getService(serviceReg);
        }
        ServiceFactory.setDocumentService(docService);
        docService.start();

    }

    /**
     * @throws Exception
     * Initialization of ORMsearch service
     *
     */
    public static void setupORMSearch(final String version) throws Exception {
        // Fetches ORMSearchService from the "ormsearch" module and registers it without starting
        // it.
        final String bundleName = "ormsearch";
        if (!(_setupService(bundleName, version))) {
            return;
        }

        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(ORMSearchService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(ORMSearchService.class.getName());
        }
        ORMSearchService ormSearchService;
        if(System.getSecurityManager() != null) {
            ormSearchService = (ORMSearchService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (ORMSearchService) context.getService(serviceReg);
                }
            });
        } else {
            ormSearchService = (ORMSearchService) context.getService(serviceReg);
        }
        ServiceFactory.setOrmSearchService(ormSearchService);
    }

    /**
     *
     * @param version
     * @throws Exception
     * Initialization of Event Processor service
     *
     */

    public static void setupEventProcessor(final String version) throws Exception {
        // Fetches EventGatewayService from the "eventgateways" module, registers it as the event
        // processor, then starts it. stop() stops it.
        final String bundleName = "eventgateways";
        if (!(_setupService(bundleName, version))) {
            return;
        }

        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(EventGatewayService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(EventGatewayService.class.getName());
        }

        EventGatewayService eventService;
        if(System.getSecurityManager() != null) {
            eventService = (EventGatewayService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (EventGatewayService) context.getService(serviceReg);
                }
            });
        } else {
            eventService = (EventGatewayService) context.getService(serviceReg);
        }
        ServiceFactory.setEventProcessorService(eventService);
        eventService.start();
    }

    /**
     * Initialization of watch plugin
     *
     * @throws Exception
     */
    public static void setupWatchService() throws Exception {
        // Builds the watch service from neo-watch.xml and the lib directory. It is started and
        // registered, and registerServices runs only after both.
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "WatchService"));
        File config = getFile("neo-watch.xml");
        String libDirectory = _path + "lib";
        WatchService watchservice = new WatchServiceImpl(config, libDirectory);
        watchservice.start();
        ServiceFactory.setWatchService(watchservice);
        watchservice.registerServices();
    }
    /**
     * Looks up the flex assembler service from its felix bundle and sets it
     * on the runtime service.
     * @throws Exception
     */
    private void setupFlexAssembler(final String version) throws Exception {
        // Private and per instance. It fetches the flex assembler from the "flashflex" module,
        // adds it to PasswordUtils' observers, and hands it to the runtime service. The cast
        // requires the registered runtime service to be a RuntimeServiceImpl.
        final String bundleName = "flashflex";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(FlexAssemblerService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(FlexAssemblerService.class.getName());
        }

        FlexAssemblerService flexAssemblerService;
        if(System.getSecurityManager() != null) {
            flexAssemblerService = (FlexAssemblerService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (FlexAssemblerService) context.getService(serviceReg);
                }
            });
        } else {
            flexAssemblerService = (FlexAssemblerService) context.getService(serviceReg);
        }
        PasswordUtils.getInstance().addObserver(flexAssemblerService);
        RuntimeServiceImpl runtimeService = (RuntimeServiceImpl)ServiceFactory.getRuntimeService();
        runtimeService.setFlexAssemblerService(flexAssemblerService);
    }

    /**
     *
     * @param version
     * @throws Exception
     */
    public static void setupMonitoringService(final String version) throws Exception {

        // These JVM-wide properties are set before the installed check, so they are set even when
        // the pmtagent module is absent. For example, "/opt/cf/lib/" and "/opt/cf/logs/", both
        // with a trailing separator.
        System.setProperty("lib_dir", _path + getXMLFileDir() + _sep);
        System.setProperty("log_dir", _path + "logs" + _sep);

        final String bundleName = "pmtagent";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(MonitoringService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(MonitoringService.class.getName());
        }
        MonitoringService monitoringService;
        if(System.getSecurityManager() != null) {
            monitoringService = (MonitoringService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (MonitoringService) context.getService(serviceReg);
                }
            });
        } else {
            monitoringService = (MonitoringService) context.getService(serviceReg);
        }
        // Registered, given the standalone flag, then started. stop() stops it.
        ServiceFactory.setMonitoringService(monitoringService);
        monitoringService.setStandaloneCF(_isStandalone);
        monitoringService.start();

    }
    /**
     *
     * @param version
     * @throws Exception
     */
    public static void setupPDF(final String version) throws Exception {
        // Fetches PDFService from the "pdf" module and registers it without starting it.
        final String bundleName = "pdf";
        if (!(_setupService(bundleName, version))) {
            return;
        }

        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(PDFService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(PDFService.class.getName());
        }
        PDFService ps;
        if(System.getSecurityManager() != null) {
            ps = (PDFService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (PDFService) context.getService(serviceReg);
                }
            });
        } else {
            ps = (PDFService) context.getService(serviceReg);
        }
        ServiceFactory.setPDFService(ps);
    }

    /**
     * Shared gate for module-backed steps. It returns true only when the module is listed in the
     * installed-bundles file and felix exists. Between those checks it deploys the bundle unless
     * that bundle was newly installed during this startup. Deployment errors propagate to the
     * caller, which start() catches and logs.
     */
    private static boolean _setupService(String bundleName, String version) throws Exception{
        // A module missing from lib/installedBundles.txt is logged as not deployed, and false
        // makes the caller skip it.
        if(!FelixUtil.isModuleInstalled(bundleName, getBundleDependencyFile())) {
            CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.notdeployed", bundleName));
            return false;
        }
        boolean alreadyDeployed = false;
        // During start(), a bundle already recorded in onStartNewInstalls is not deployed a second
        // time. After startup the map is null, so every call deploys.
        if(loadingServicesAtStartup && onStartNewInstalls != null && onStartNewInstalls.containsKey(bundleName))
            alreadyDeployed = true;

        if(!alreadyDeployed) {
            if(version == null) {
                // Only this local parameter changes; the caller's version variable stays null.
                version = FelixUtil.getCurrentVersionToInstall(bundleName);
            }
            // Axis has its own deploy routine; every other module goes through deployBundle with
            // the lib path.
            if(bundleName.equalsIgnoreCase("axis")) {
                FelixUtil.deployAXISBundle(bundleName, version, getLibPath());
            } else {
                FelixUtil.deployBundle(bundleName, version, getLibPath());
            }
        }
        // The start message is not logged when invoked from a client tool or for the
        // felixclassloader module.
        if(!(FelixUtil.invokedFromClient) && !(bundleName.equals("felixclassloader")))
            CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.module.start", bundleName));
        // This check comes after deployment, so a bundle may be deployed even though false is
        // returned. False stops every pattern caller before felix.getBundleContext() would
        // dereference null.
        if(null == felix) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *
     * @param version
     * @throws Exception
     */
    public static void setupCorba(final String version) throws Exception {
        // Registers the "corba" module's service even when the lookup gives null. Only a non-null
        // service registers a "CORBA" proxy factory and makes the runtime service load CORBA
        // support.
        String bundleName = "corba";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(CorbaService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(CorbaService.class.getName());
        }
        CorbaService corbaService;
        if(System.getSecurityManager() != null) {
            corbaService = (CorbaService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (CorbaService) context.getService(serviceReg);
                }
            });
        } else {
            corbaService = (CorbaService) context.getService(serviceReg);
        }
        ServiceFactory.setCorbaService(corbaService);

        if (corbaService != null) {
            coldfusion.runtime.ProxyFactory.registerFactory("CORBA", corbaService.getCorbaProxyFactory());
            ServiceFactory.getRuntimeService().loadCorba();
        }
    }
    /**
     *
     * @param version
     * @throws Exception
     */
    public static void setupCOM(final String version) throws Exception {
        // Registers the "com" module's service. When it is non-null, a "COM" proxy factory is
        // registered by class name, and the reflection errors that can cause are logged rather
        // than thrown.
        String bundleName = "com";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(COMService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(COMService.class.getName());
        }
        COMService comService;
        if(System.getSecurityManager() != null) {
            comService = (COMService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (COMService) context.getService(serviceReg);
                }
            });
        } else {
            comService = (COMService) context.getService(serviceReg);
        }
        ServiceFactory.setComService(comService);

        if(comService != null) {
            try {
                coldfusion.runtime.ProxyFactory.registerFactory("COM", "coldfusion.runtime.com.ComProxyFactory");
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | IllegalArgumentException
                    | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                CFLogs.SERVER_LOG.error(RB.getString(CFService.class, "CFService.server.initfailed", "com", e.toString()), e);
            }
        }
    }

    /**
     *
     * @param version
     * @throws Exception
     */
    public static void setupPDFGService(final String version) throws Exception {
        // Fetches PDFGService from the "htmltopdf" module, registers it, then starts it.
        final String bundleName = "htmltopdf";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(PDFGService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(PDFGService.class.getName());
        }
        PDFGService pdfgService;
        if(System.getSecurityManager() != null) {
            pdfgService = (PDFGService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (PDFGService) context.getService(serviceReg);
                }
            });
        } else {
            pdfgService = (PDFGService) context.getService(serviceReg);
        }
        ServiceFactory.setPDFGService(pdfgService);
        pdfgService.start();
    }

    /**
     *
     * @param version
     * @throws Exception
     */

    public static void setupAwsLambdaService(final String version) throws Exception {
        // Fetches AwsLambdaService from the "awslambda" module and registers it without starting
        // it.
        final String bundleName = "awslambda";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(AwsLambdaService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(AwsLambdaService.class.getName());
        }
        AwsLambdaService lambdaService;
        if(System.getSecurityManager() != null) {
            lambdaService = (AwsLambdaService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (AwsLambdaService) context.getService(serviceReg);
                }
            });
        } else {
            lambdaService = (AwsLambdaService) context.getService(serviceReg);
        }
        ServiceFactory.setLambdaService(lambdaService);
    }
    
    /**
     *
     * @param version
     * @throws Exception
     */
    public static void setupDotNetService(final String version) throws Exception {
        // Gated by the "dotnet" module, but the service is built directly from neo-dotnet.xml
        // rather than fetched from Felix. It is started, registered, and its proxy factory is
        // registered under both "DOTNET" and ".NET", so either name maps to the same factory.
        // stop() stops it.
        String bundleName = "dotnet";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        File config = getFile("neo-dotnet.xml");
        DotNetService dotNetService = new DotNetServiceImpl(config);
        dotNetService.start();
        ServiceFactory.setDotNetService(dotNetService);
        ProxyFactory factory = dotNetService.getDotNetProxyFactory();
        ProxyFactory.registerFactory("DOTNET",factory);
        ProxyFactory.registerFactory(".NET",factory);
    }

    /**
     * The bundle context is deliberately named bundleContext. That keeps the static ServletContext
     * field context visible, and start(context) receives it.
     */
    public static void setupWebSocketService(final String version) throws Exception {
        final String bundleName = "websocket";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext bundleContext = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return bundleContext.getServiceReference(WebSocketService.class.getName());
                }
            });
        } else {
            serviceReg = bundleContext.getServiceReference(WebSocketService.class.getName());
        }
        WebSocketService webSocketService;
        if(System.getSecurityManager() != null) {
            webSocketService = (WebSocketService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (WebSocketService) bundleContext.getService(serviceReg);
                }
            });
        } else {
            webSocketService = (WebSocketService) bundleContext.getService(serviceReg);
        }
        ServiceFactory.setWebsocketService(webSocketService);
        // Started with the servlet context, which is null if this instance was built without one.
        webSocketService.start(context);
    }

    /**
     * Needs the security service registered by setupSecurity. start() calls this near the end,
     * after every module step.
     */
    public static void setupSecureProfileService() throws Exception {
        ServiceFactory.getSecurityService().loadSecureProfileHelper();
    }
    /**
     * True only while start() is running its setup steps. _setupService reads it together with
     * onStartNewInstalls to skip bundles already installed at this startup.
     */
    public static boolean loadingServicesAtStartup = false ;

    /**
     * The single Felix framework for the process. startFelixContainer creates it, stop() stops it
     * and sets it back to null, and every module-backed step reads it.
     */
    public static Felix felix;

/**
     *
     * Starts the services and plugins in order.
     *
     * @throws Throwable
     */
     public void start() throws Throwable {
        // Each step after logging runs in its own try, so a failure is logged and the next step
        // still runs. There are three exceptions: a logging failure is rethrown as
        // RuntimeException, an unaccepted EULA exits the JVM, and a security failure is rethrown.
        // The order matters because later steps read services registered by earlier ones.
        loadingServicesAtStartup = true;
    	setSystemProperties();
        try {
            // Runs first because every later step writes through CFLogs. Its own failure is
            // reported on stdout and the stack trace before anything else.
            setupLogger();
        } catch (Throwable ex) {
            System.out.println(RB.getString(this, "CFService.server.initfailed", "Logging", ex.toString()));
            ex.printStackTrace();
            // The fatal entry is written only if the server logger exists, since logging itself
            // failed to start.
            if (Logger.isLogger("coldfusion.server")){
            	CFLogs.SERVER_LOG.fatal(RB.getString(this, "CFService.server.initfailed", "Logging", ex.toString()), ex);
            }
            throw new RuntimeException(RB.getString(this, "CFService.server.initfailed", "Logging", ex.toString()));
        }

        // The EULA check applies only when not standalone and not under Lambda.
        if( !_isStandalone && !ServerlessUtil.isLambdaEnv() ){
            Properties props = new Properties();
            boolean eulaAccepted = false;
            File eulaAcceptFile = new File (getLibPath() + "/licenseinfo.properties");
            if(eulaAcceptFile!=null && eulaAcceptFile.exists()){
                // Read errors are ignored, so an unreadable file leaves props empty and counts as
                // not accepted.
                try (FileReader eulaReader = new FileReader (eulaAcceptFile)) {
                    props.load(eulaReader);
                } catch (IOException e) {
                }
                String eulaAcceptVal = props.getProperty(EULA_ACCEPTED);
                if (eulaAcceptVal!=null && eulaAcceptVal.equalsIgnoreCase("true") ){
                    eulaAccepted = true ;
                }
            }
            if (!eulaAccepted){
                // The path in the message uses backslashes on Windows, e.g. root "C:\cf" gives
                // "C:\cf\bin"; elsewhere "/opt/cf/bin".
                boolean isWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");
                String path = getRoot() + "/bin" ;
                if(isWindows){
                    path = getRoot() + "\\bin";
                }
                String message = RB.getString(this, "CFService.eula.accept", path);
                System.err.println(message);
                CFLogs.SERVER_LOG.fatal(message);
                // Exit status 3 ends the whole JVM, not only this service, before any other
                // service has been set up.
                System.exit(3);
            }
        }
        try {
            if(ServerlessUtil.isLambdaEnv()) {
                // X-Ray is set up only under Lambda; a failure there is logged and startup
                // continues.
                setupLambdaXRay();
            }
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "AWS Lambda XRay", ex.toString()), ex);
        }
        try {
            // License comes before crypto and the usage log, both of which query it.
            setupLicense();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "License", ex.toString()), ex);
        }

        try {
            setupCrypto();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Cryptograpic", ex.toString()), ex);
        }

        try {
            setupSecurity();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Security", ex.toString()), ex);
            throw ex; // a security setup failure aborts startup
        }
        try {
            setupScheduler();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Scheduler", ex.toString()), ex);
        }

        try {
            setupUsageDataLog();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "UsageLogger", ex.toString()), ex);
        }
         
        try {
            setupWatchService();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "WatchService", ex.toString()), ex);
        }
 
        try {
            setupNoSql(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "NoSQL", ex.toString()), ex);
        }
        try {
            // Implemented by a subclass. It must register the runtime service before session
            // storage, the groot flag and status file steps, which all call getRuntimeService.
            setupRuntime();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Runtime", ex.toString()), ex);
        }

        // Not wrapped in a try; startFelixContainer logs BundleException itself. Every
        // module-backed step after this needs felix, and none of the steps before it use it.
        startFelixContainer(getLibPath());

        try {
            setupClientStorage();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Client Storage", ex.toString()), ex);
        }

        try {
            setupMetrics();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Metrics", ex.toString()), ex);
        }
        try {
            setupArchiveDeploy();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Archive/Deploy", ex.toString()), ex);
        }
        try {
            setupCloudConfigService();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "cloudConfig", ex.toString()), ex);
        }
        try {
        	setupGraphQLConfigService();
        } catch (Throwable ex) {
        	CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "graphQLConfig", ex.toString()), ex);
        }
        try {
            setupVendorCredentialService();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "vendorCredential", ex.toString()), ex);
        }
        try {
            setupJaxrs(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "JAXRS", ex.toString()), ex);
        }
        try {            
            if(!ServerlessUtil.isLambdaEnv()) {
                // The registry is skipped under Lambda.
                setupRegistry();        
            } 
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "Registry", ex.toString()), ex);
        }
        try {
            // Runs after the framework starts. The image I/O scan uses the thread context class
            // loader at that moment.
            setupImageProviders();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "JAI", ex.toString()), ex);
        }
        try {
            // Under Lambda the felixclassloader module is set up only when FelixUtil reports it
            // installed for Lambda. Elsewhere it is always attempted, and _setupService still
            // gates it.
            if(!ServerlessUtil.isLambdaEnv() ||
                    ServerlessUtil.isLambdaEnv() && FelixUtil.isLambdaModuleInstalled("felixclassloader")) {
                setupFelixclassloader();
            }
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "felixclassloader", ex.toString()), ex);
        }
        try {
            setupAdminAPI(null);
        } catch (Throwable ex) {
          CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "adminapi", ex.toString()), ex);
        }
        try {
            setupAdministrator(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "administrator", ex.toString()), ex);
        }
        try {
            setupCCS(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "ccs", ex.toString()), ex);
        }
        try {
            setupSessionStorageService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "redissessionstorage", ex.toString()), ex);
        }
        try {
            setupDebugging(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "debugger", ex.toString()), ex);
        }
        try {
            setupZip(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "zip", ex.toString()), ex);
        }

        try {
            setupImageService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "image", ex.toString()), ex);
        }

        try {
            setupCachingService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "caching", ex.toString()), ex);
        }

        try {
            setupMongoDB(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "cfmongodb", ex.toString()), ex);
        }

        try {
            setupMail(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "mail", ex.toString()), ex);
        }
        try {
            setupExcelService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "spreadsheet", ex.toString()), ex);
        }
        try {
            // Null lets _setupService choose the axis version; addToClassPath then receives null
            // as well.
            setupXmlrpc(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "axis", ex.toString()), ex);
        }
        try {
            setupGraphing(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "chart", ex.toString()), ex);
        }
        try {
            setupFeedService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "feed", ex.toString()), ex);
        }

        try {
            // The language service is built directly and has no module check.
            setupLanguageService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "java", ex.toString()), ex);
        }
        try {
            setupPrint(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "print", ex.toString()), ex);
        }
        try {
            setupSolr(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "search", ex.toString()), ex);
        }
        try {
            setupDocument(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "document", ex.toString()), ex);
        }
        try {
            setupPresentationService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "presentation", ex.toString()), ex);
        }
        try {
            setupEventProcessor(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "eventgateways", ex.toString()), ex);
        }
        try {
            setupDotNetService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "dotnet", ex.toString()), ex);
        }
        try {
            setupMonitoringService(null);
        } catch (Throwable ex) {
         CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "pmtagent", ex.toString()), ex);
        }
        try {
            setupPDFGService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "htmltopdf", ex.toString()), ex);
        }
        try {
        	setupAwsLambdaService(null);
        } catch (Throwable ex) {
        	CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "awslambda", ex.toString()), ex);
		}
        try {
            setupCOM(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "com", ex.toString()), ex);
        }
        try {
            setupSAMLService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "saml", ex.toString()), ex);
        }
        try {
            setupS3Service(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "awss3", ex.toString()), ex);
        }
        try {
            setupS3OldService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "awss3legacy", ex.toString()), ex);
        }
        try {
            setupAzureBlobService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "azureblob", ex.toString()), ex);
        }
        try {
            setupPDF(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "pdf", ex.toString()), ex);
        }
        try {
            setupWebSocketService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "websocket", ex.toString()), ex);
        }
        try {
            setupORM(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "orm", ex.toString()), ex);
        }
        try {
            setupORMSearch(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "ormsearch", ex.toString()), ex);
        }
        try {
            setupAjax(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "ajax", ex.toString()), ex);
        }
        try {
            setupDerbyService(null);
        }catch (Throwable ex) {
           CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "derby", ex.toString()), ex);
        }
        try {
            setupOracleDriverService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "oracle", ex.toString()), ex);
        }
        try {
            setupMySQLDriverService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "mysql", ex.toString()), ex);
        }

        try {
            setupDB2DriverService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "db2", ex.toString()), ex);
        }

        try {
            setupSybaseDriverService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "sybase", ex.toString()), ex);
        }
        try {
            setupPostgreSQLDriverService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "postgresql", ex.toString()), ex);
        }
        try {
            setupSQLServerDriverService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "sqlserver", ex.toString()), ex);
        }
         try {
            setupSequeLinkODBC(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "odbc", ex.toString()), ex);
        }
        try {
            // The SQL executive is started after every driver module step above.
            setupSql();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "SQL", ex.toString()), ex);
        }
        try {
            setupCron(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "scheduler", ex.toString()), ex);
        }
        try {
            setupFTPService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "ftp", ex.toString()), ex);
        }
        try {
            setupSQSService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "awssqs", ex.toString()), ex);
        }

        try {
            setupSNSService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "awssns", ex.toString()), ex);
        }

        try {
            setupServiceBusService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "azureservicebus", ex.toString()), ex);
        }
        try {
            setupDynamoDBService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "awsdynamodb", ex.toString()), ex);
        }
        try {
            setupFirestoreService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "gcpfirestore", ex.toString()), ex);
        }
        try {
            setupPubSubService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "gcppubsub", ex.toString()), ex);
        }
        try {
            setupStorageService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "gcpstorage", ex.toString()), ex);
        }
        try {
            setupReportService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "report", ex.toString()), ex);
        }
        try {
            setupExchangeService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "exchange", ex.toString()), ex);
        }

        try {
            setupSharePointService(null);
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "sharepoint", ex.toString()), ex);
        }

        try {
            setupSecureProfileService();
        }catch (Throwable ex){
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "SecureProfile", ex.toString()), ex);
        }

        try {
        	setupGraphQLClientService(null);
        } catch (Throwable ex) {
        	CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "graphqlclient", ex.toString()), ex);
        }
        
        // Logged once every step has run, whether or not each step succeeded.
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.server.start"));
        // Cleared before any post-startup deploy, so later _setupService calls deploy bundles
        // normally instead of treating them as already installed.
        loadingServicesAtStartup = false;
        // Bundles installed during this startup are written back to the installed-bundles file,
        // then the map is dropped.
        if(onStartNewInstalls != null && onStartNewInstalls.size() >0) {
            FelixUtil.updateInstalledBundlesFile(getLibPath());
        }
        onStartNewInstalls= null;
        // Records "started" in serverstatus.properties; this is skipped under Lambda.
        updateServerStatus("started");
        try {
            // Forces the default TLS context to initialise now, after the crypto provider may have
            // been added. A failure is logged and printed but does not stop startup.
            SSLContext.getDefault();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error("An error occurred while initializing the SSLContext.", ex);
            ex.printStackTrace();
        }
        // The central configuration file watcher starts last, after the status is written.
        CentralConfigClientUtil.startCFConfigFilesWatcher();
    }

    /**
     * Looks for dependency data in three places in turn: the local bundlesdependency.json, a file
     * path formed from the download base URL, then a fetch from that URL. It returns true when any
     * of them yields content. Fetch exceptions are swallowed, so false just means none was
     * reachable.
     */
    public static boolean isBundlesDepencyAccessible() throws IOException {
        String content = null;
        // Must run first, because the base URL read on the next lines is a static field that this
        // call initialises.
        FelixUtil.initializeDownloadBaseURL(getLibPath(), true);
        String path=getBundlesDependencyFile();
        String bundlesJsonUrl=FelixUtil.CFDownloadRepositoryBaseURL+"bundlesdependency.json";
        if(new File(path).exists()) {
            content = new String (Files.readAllBytes(Paths.get(path)));
        }else if(new File(FelixUtil.CFDownloadRepositoryBaseURL+"bundlesdependency.json").exists()) {
            content = new String (Files.readAllBytes(Paths.get(bundlesJsonUrl)));
        }
        else
            try {
                content = FelixUtil.getBundlesDependencyJSONData(bundlesJsonUrl);
            }catch(Exception e) {}

        if (content == null) return false;
        else return true;
    }
    
    /**
     * Two levels above lib, e.g. "/opt/cf/lib/../../bundles/bundlesdependency.json", which
     * resolves to "/opt/bundles/bundlesdependency.json". Before the constructor runs, getLibPath
     * is null and the string starts with "null".
     */
    public static String getBundlesDependencyFile() {
        return getLibPath() + File.separator + ".." + File.separator + ".." + File.separator + "bundles"
                + File.separator + "bundlesdependency.json";
    }

    /**
     *
     * @param version
     * @throws Exception
     */
    public static void setupAzureBlobService(final String version) throws Exception {
        // Fetches AzureBlobModuleService from the "azureblob" module and registers it without
        // starting it.
        final String bundleName = "azureblob";
        if (!(_setupService(bundleName, version))) {
            return;
        }

        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(AzureBlobModuleService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(AzureBlobModuleService.class.getName());
        }
        AzureBlobModuleService azureBlobModuleService;
        if(System.getSecurityManager() != null) {
            azureBlobModuleService = (AzureBlobModuleService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (AzureBlobModuleService) context.getService(serviceReg);
                }
            });
        } else {
            azureBlobModuleService = (AzureBlobModuleService) context.getService(serviceReg);
        }
        ServiceFactory.setAzureBlobService(azureBlobModuleService);
    }
    
    /**
     * Fetches GraphQLClientService from the "graphqlclient" module and registers it. start() calls
     * this after the secure profile step, as its last module step.
     */
    public static void setupGraphQLClientService(final String version) throws Exception {
    	final String bundleName = "graphqlclient";
    	if ( !( _setupService( bundleName, version ) ) ) {
    		return;
    	}
    	
    	final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if ( System.getSecurityManager() != null ) {
            serviceReg = (ServiceReference) AccessController.doPrivileged( new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference( GraphQLClientService.class.getName() );
                }
            } );
        } else {
            serviceReg = context.getServiceReference( GraphQLClientService.class.getName() );
        }
        GraphQLClientService graphQLClientService;
        if ( System.getSecurityManager() != null ) {
        	graphQLClientService = (GraphQLClientService) AccessController.doPrivileged( new PrivilegedAction<Object>() {
                public Object run() {
                    return (GraphQLClientService) context.getService( serviceReg );
                }
            } );
        } else {
        	graphQLClientService = (GraphQLClientService) context.getService( serviceReg );
        }
        ServiceFactory.setGraphQLClientService( graphQLClientService );
    }
    
    /**
     * Not among start()'s steps. It registers the "jadozoom" driver service and first marks it
     * loaded when its OEM check allows.
     */
    public static void setupJadoZoomDriverService(final String version) throws Exception {
        String bundleName = "jadozoom";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(JadoZoomDriverService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(JadoZoomDriverService.class.getName());
        }
        JadoZoomDriverService jadoZoomDriverService;
        if(System.getSecurityManager() != null) {
            jadoZoomDriverService = (JadoZoomDriverService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (JadoZoomDriverService) context.getService(serviceReg);
                }
            });
        } else {
            jadoZoomDriverService = (JadoZoomDriverService) context.getService(serviceReg);
        }
        if(jadoZoomDriverService.allowJadoZoomOEM()){
            jadoZoomDriverService.setJadoZoomLoaded(true);
        }
        ServiceFactory.setJadoZoomDriverService(jadoZoomDriverService);
    }

    /**
     * Fetches ReportService from the "report" module and registers it without starting it.
     */
    public static void setupReportService(final String version) throws Exception {
        String bundleName = "report";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(ReportService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(ReportService.class.getName());
        }
        ReportService reportService;
        if(System.getSecurityManager() != null) {
            reportService = (ReportService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (ReportService) context.getService(serviceReg);
                }
            });
        } else {
            reportService = (ReportService) context.getService(serviceReg);
        }
        ServiceFactory.setReportService(reportService);
    }

    /**
     * Only deploys the "exchange" module.
     */
    public static void setupExchangeService(final String version) throws Exception {
        String bundleName = "exchange";
        if (!(_setupService(bundleName, version))) {
            return ;
        }
    }

    /**
     * Only deploys "databasecore"; start() does not call this.
     */
    public static void setupDatabasecoreService(final String version) throws Exception {
        String bundleName = "databasecore";
        if (!(_setupService(bundleName, version))) {
            return ;
        }
    }

    /**
     * The ajax flag is set only when the module is listed and felix exists; otherwise it keeps its
     * previous value.
     */
    public static void setupAjax(final String version) throws Exception {
        String bundleName = "ajax";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        ServiceFactory.isAjaxEnabled = true;
    }

    /**
     * Only deploys the "adminapi" module.
     */
    public static void setupAdminAPI(final String version) throws Exception {
        String bundleName = "adminapi";
        if(!(_setupService(bundleName, version))) {
            return;
        }
    }

    /**
     * Only deploys the "ccs" module.
     */
    public static void setupCCS(final String version) throws Exception {
        String bundleName = "ccs";
        if(!(_setupService(bundleName, version))) {
            return;
        }
    }

    /**
     * Only deploys the "administrator" module.
     */
    public static void setupAdministrator(final String version) throws Exception {
    	String bundleName = "administrator";
    	if(!(_setupService(bundleName, version))) {
            return;
        }
    }
    
    /**
     * Deploys any named module through the same gate and fetches nothing from it.
     */
    public static void setupInternalService(final String version, final String bundleName) throws Exception {
    	if(!(_setupService(bundleName, version))) {
            return;
        }
    }
    
    /**
     * Fetches ApacheDerbyService from the "derby" module and registers it.
     */
    public static void setupDerbyService(final String version) throws Exception {
        final String bundleName = "derby";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(ApacheDerbyService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(ApacheDerbyService.class.getName());
        }
        ApacheDerbyService apacheDerbyService;
        if(System.getSecurityManager() != null) {
            apacheDerbyService = (ApacheDerbyService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (ApacheDerbyService) context.getService(serviceReg);
                }
            });
        } else {
            apacheDerbyService = (ApacheDerbyService) context.getService(serviceReg);
        }
        ServiceFactory.setApacheDerbyService(apacheDerbyService);
    }

    /**
     * Fetches OracleDriverService from the "oracle" module and registers it. As with the other
     * driver modules, it runs before setupSql in start().
     */
    public static void setupOracleDriverService(final String version) throws Exception {
        String bundleName = "oracle";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(OracleDriverService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(OracleDriverService.class.getName());
        }
        OracleDriverService oracleDriverService;
        if(System.getSecurityManager() != null) {
            oracleDriverService = (OracleDriverService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (OracleDriverService) context.getService(serviceReg);
                }
            });
        } else {
            oracleDriverService = (OracleDriverService) context.getService(serviceReg);
        }
        ServiceFactory.setOracleDriverService(oracleDriverService);
    }
    /**
     * Fetches MySQLDriverService from the "mysql" module and registers it.
     */
    public static void setupMySQLDriverService(final String version) throws Exception {
        String bundleName = "mysql";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(MySQLDriverService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(MySQLDriverService.class.getName());
        }

        MySQLDriverService mySQLDriverService;
        if(System.getSecurityManager() != null) {
            mySQLDriverService = (MySQLDriverService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (MySQLDriverService) context.getService(serviceReg);
                }
            });
        } else {
            mySQLDriverService = (MySQLDriverService) context.getService(serviceReg);
        }
        ServiceFactory.setMySQLDriverService(mySQLDriverService);
    }

    /**
     * Fetches SQLServerDriverService from the "sqlserver" module and registers it.
     */
    public static void setupSQLServerDriverService(final String version) throws Exception {
        String bundleName = "sqlserver";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(SQLServerDriverService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(SQLServerDriverService.class.getName());
        }
        SQLServerDriverService sqlServerDriverService;
        if(System.getSecurityManager() != null) {
            sqlServerDriverService = (SQLServerDriverService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (SQLServerDriverService) context.getService(serviceReg);
                }
            });
        } else {
            sqlServerDriverService = (SQLServerDriverService) context.getService(serviceReg);
        }
        ServiceFactory.setSqlServerDriverService(sqlServerDriverService);

    }

    /**
     * Unlike the other module lookups here, both calls run directly even when a security manager
     * is installed.
     */
    public static void setupDB2DriverService(final String version) throws Exception {
        String bundleName = "db2";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg = context.getServiceReference(DB2DriverService.class.getName());
        DB2DriverService db2DriverService = (DB2DriverService) context.getService(serviceReg);
        ServiceFactory.setDb2DriverService(db2DriverService);

    }

    /**
     * Fetches SybaseDriverService from the "sybase" module and registers it.
     */
    public static void setupSybaseDriverService(final String version) throws Exception {
        String bundleName = "sybase";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(SybaseDriverService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(SybaseDriverService.class.getName());
        }
        SybaseDriverService sybaseDriverService;
        if(System.getSecurityManager() != null) {
            sybaseDriverService = (SybaseDriverService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (SybaseDriverService) context.getService(serviceReg);
                }
            });
        } else {
            sybaseDriverService = (SybaseDriverService) context.getService(serviceReg);
        }
        ServiceFactory.setSybaseDriverService(sybaseDriverService);
    }

    /**
     * Fetches InformixDriverService from the "informix" module and registers it; start() does not
     * call this.
     */
    public static void setupInformixDriverService(final String version) throws Exception {
        String bundleName = "informix";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(InformixDriverService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(InformixDriverService.class.getName());
        }
        InformixDriverService informixDriverService;
        if(System.getSecurityManager() != null) {
            informixDriverService = (InformixDriverService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (InformixDriverService) context.getService(serviceReg);
                }
            });
        } else {
            informixDriverService = (InformixDriverService) context.getService(serviceReg);
        }
        ServiceFactory.setInformixDriverService(informixDriverService);
    }

    /**
     * Fetches PostgreSQLDriverService from the "postgresql" module and registers it.
     */
    public static void setupPostgreSQLDriverService(final String version) throws Exception {
        String bundleName = "postgresql";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(PostgreSQLDriverService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(PostgreSQLDriverService.class.getName());
        }
        PostgreSQLDriverService postgreSQLDriverService;
        if(System.getSecurityManager() != null) {
            postgreSQLDriverService = (PostgreSQLDriverService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (PostgreSQLDriverService) context.getService(serviceReg);
                }
            });
        } else {
            postgreSQLDriverService = (PostgreSQLDriverService) context.getService(serviceReg);
        }
        ServiceFactory.setPostgreSQLDriverService(postgreSQLDriverService);
    }

    /**
     * Fetches SQSService from the "awssqs" module and registers it without starting it.
     */
    public static void setupSQSService(final String version) throws Exception {
        String bundleName = "awssqs";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(SQSService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(SQSService.class.getName());
        }
        SQSService sqs;
        if(System.getSecurityManager() != null) {
            sqs = (SQSService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (SQSService) context.getService(serviceReg);
                }
            });
        } else {
            sqs = (SQSService) context.getService(serviceReg);
        }
        ServiceFactory.setSqsService(sqs);
    }

    /**
     * Fetches SNSService from the "awssns" module and registers it.
     */
    public static void setupSNSService(final String version) throws Exception {
        String bundleName = "awssns";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(SNSService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(SNSService.class.getName());
        }
        SNSService sns;
        if(System.getSecurityManager() != null) {
            sns = (SNSService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (SNSService) context.getService(serviceReg);
                }
            });
        } else {
            sns = (SNSService) context.getService(serviceReg);
        }
        ServiceFactory.setSnsService(sns);
    }

    /**
     * Fetches PubSubService from the "gcppubsub" module and registers it.
     */
    public static void setupPubSubService(final String version) throws Exception {
        String bundleName = "gcppubsub";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(PubSubService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(PubSubService.class.getName());
        }
        PubSubService pubsubSvc;
        if(System.getSecurityManager() != null) {
            pubsubSvc = (PubSubService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (PubSubService) context.getService(serviceReg);
                }
            });
        } else {
            pubsubSvc = (PubSubService) context.getService(serviceReg);
        }
        ServiceFactory.setPubSubService(pubsubSvc);
    }

    /**
     * Fetches ServiceBusService from the "azureservicebus" module and registers it.
     */
    public static void setupServiceBusService(final String version) throws Exception {
        String bundleName = "azureservicebus";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(ServiceBusService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(ServiceBusService.class.getName());
        }
        ServiceBusService serviceBusService;
        if(System.getSecurityManager() != null) {
            serviceBusService = (ServiceBusService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (ServiceBusService) context.getService(serviceReg);
                }
            });
        } else {
            serviceBusService = (ServiceBusService) context.getService(serviceReg);
        }
        ServiceFactory.setServiceBusService(serviceBusService);
    }


    /**
     * Fetches DynamoDBService from the "awsdynamodb" module and registers it.
     */
    public static void setupDynamoDBService(final String version) throws Exception {
        String bundleName = "awsdynamodb";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(DynamoDBService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(DynamoDBService.class.getName());
        }
        DynamoDBService dynamoDBService;
        if(System.getSecurityManager() != null) {
            dynamoDBService = (DynamoDBService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (DynamoDBService) context.getService(serviceReg);
                }
            });
        } else {
            dynamoDBService = (DynamoDBService) context.getService(serviceReg);
        }
        ServiceFactory.setDynamoDBService(dynamoDBService);
    }


    /**
     * Fetches FTPService from the "ftp" module and registers it.
     */
    public static void setupFTPService(final String version) throws Exception {
        String bundleName = "ftp";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(FTPService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(FTPService.class.getName());
        }
        FTPService ftp;
        if(System.getSecurityManager() != null) {
            ftp = (FTPService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (FTPService) context.getService(serviceReg);
                }
            });
        } else {
            ftp = (FTPService) context.getService(serviceReg);
        }
        ServiceFactory.setFTPService(ftp);
    }

    /**
     * Only deploys the "sharepoint" module.
     */
    public static void setupSharePointService(final String version) throws Exception {
        String bundleName = "sharepoint";
        if (!(_setupService(bundleName, version))) {
            return ;
        }
    }

    /**
     * Fetches PrintService from the "print" module and registers it.
     */
    public static void setupPrint(final String version) throws Exception {
        String bundleName = "print";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(PrintService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(PrintService.class.getName());
        }
        PrintService ps;
        if(System.getSecurityManager() != null) {
            ps = (PrintService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (PrintService) context.getService(serviceReg);
                }
            });
        } else {
            ps = (PrintService) context.getService(serviceReg);
        }
        ServiceFactory.setPrintService(ps);

    }

    /**
     * Fetches PresentationService from the "presentation" module and registers it.
     */
    public static void setupPresentationService(final String version) throws Exception {
        String bundleName = "presentation";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(PresentationService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(PresentationService.class.getName());
        }
        PresentationService ps;
        if(System.getSecurityManager() != null) {
            ps = (PresentationService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (PresentationService) context.getService(serviceReg);
                }
            });
        } else {
            ps = (PresentationService) context.getService(serviceReg);
        }
        ServiceFactory.setPresentationService(ps);
    }

    /**
     * Fetches ExcelService from the "spreadsheet" module and registers it.
     */
    public static void setupExcelService(final String version) throws Exception {
        String bundleName = "spreadsheet";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(ExcelService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(ExcelService.class.getName());
        }
        ExcelService es;
        if (System.getSecurityManager() != null) {
            es = (ExcelService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (ExcelService) context.getService(serviceReg);
                }
            });
        } else {
            es = (ExcelService) context.getService(serviceReg);
        }
        ServiceFactory.setExcelService(es);
    }

    /**
     * Always registers a new LanguageImpl; there is no module or version check.
     */
    public static void setupLanguageService(final String version) throws Exception {
        ServiceFactory.setLanguageService(new LanguageImpl());
    }

    /**
     * Only deploys the "feed" module.
     */
    public static void setupFeedService(final String version) throws Exception {
        String bundleName = "feed";
        if (!(_setupService(bundleName, version))) {
            return;
        }
    }

    /**
     * Fetches SamlService from the "saml" module, registers it, then adds its password observer.
     * The observer is added only after registration.
     */
    public static void setupSAMLService(final String version) throws Exception {
        String bundleName = "saml";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if ( System.getSecurityManager() != null ) {
            serviceReg = (ServiceReference) AccessController.doPrivileged( new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference( SamlService.class.getName() );
                }
            } );
        } else {
            serviceReg = context.getServiceReference( SamlService.class.getName() );
        }
        SamlService ss;
        if ( System.getSecurityManager() != null ) {
            ss = (SamlService) AccessController.doPrivileged( new PrivilegedAction<Object>() {
                public Object run() {
                    return (SamlService) context.getService( serviceReg );
                }
            } );
        } else {
            ss = (SamlService) context.getService( serviceReg );
        }
        ServiceFactory.setSamlService( ss );
        ss.addPasswordObserver();
    }

    /**
     * Built directly from neo-cloud-config.xml, with no module check. It is started before it is
     * registered.
     */
    public static void setupCloudConfigService() throws ServiceException {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "CloudConfig"));
        File vconfig = getFile("neo-cloud-config.xml");
        CloudConfigService cloudConfigService = new CloudConfigService(vconfig);
        cloudConfigService.start();
        ServiceFactory.setCloudConfigService(cloudConfigService);
    }

    /**
     * Checks the installed-bundles list for graphqlclient without deploying anything. The second
     * file resolves to lib/../gql/pom.xml, e.g. "/opt/cf/lib/../gql/pom.xml".
     */
    public static void setupGraphQLConfigService() throws ServiceException {
        if (!FelixUtil.isModuleInstalled("graphqlclient", getFile(INSTALLED_BUNDLES_TXT))) 
        	return;
    	CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "GraphQLConfig"));
        File clientConfig = getFile("neo-graphql-config.xml");
        File serviceConfig = getFile("../gql/pom.xml");
        GraphQLConfigService graphqlConfigService = new GraphQLConfigService(clientConfig, serviceConfig);
        graphqlConfigService.start();
        ServiceFactory.setGraphQLConfigService(graphqlConfigService);
    }

    /**
     * Fetches S3ModuleService from the "awss3" module and registers it.
     */
    public static void setupS3Service(final String version) throws Exception {
        String bundleName = "awss3";
        if (!(_setupService(bundleName, version))) {
            return;
        }

        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(S3ModuleService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(S3ModuleService.class.getName());
        }
        S3ModuleService s3Service;
        if(System.getSecurityManager() != null) {
            s3Service = (S3ModuleService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (S3ModuleService) context.getService(serviceReg);
                }
            });
        } else {
            s3Service = (S3ModuleService) context.getService(serviceReg);
        }
        ServiceFactory.setS3Service(s3Service);
    }

    /**
     * Fetches FirestoreService from the "gcpfirestore" module and registers it.
     */
    public static void setupFirestoreService(final String version) throws Exception {
        if (!(_setupService("gcpfirestore", version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(FirestoreService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(FirestoreService.class.getName());
        }
        FirestoreService firestoreService;
        if(System.getSecurityManager() != null) {
            firestoreService = (FirestoreService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (FirestoreService) context.getService(serviceReg);
                }
            });
        } else {
            firestoreService = (FirestoreService) context.getService(serviceReg);
        }
        ServiceFactory.setFirestoreService(firestoreService);
    }

    /**
     * Fetches StorageService from the "gcpstorage" module and registers it.
     */
    public static void setupStorageService(final String version) throws Exception {
        String bundleName = "gcpstorage";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(StorageService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(StorageService.class.getName());
        }
        StorageService storageService;
        if(System.getSecurityManager() != null) {
            storageService = (StorageService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (StorageService) context.getService(serviceReg);
                }
            });
        } else {
            storageService = (StorageService) context.getService(serviceReg);
        }
        ServiceFactory.setStorageService(storageService);
    }

    /**
     * Built directly from neo-cloudcredential.xml, started, then registered; there is no module
     * check.
     */
    public static void setupVendorCredentialService() throws ServiceException {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "VendorCredential"));
        File vconfig = getFile("neo-cloudcredential.xml");
        VendorCredentialService vendorCredentialService = new VendorCredentialService(vconfig);
        vendorCredentialService.start();
        ServiceFactory.setVendorCredentialService(vendorCredentialService);
    }

    /**
     * Fetches ORMService from the "orm" module, registers it, and calls init only after it is
     * registered.
     */
    public static void setupORM(final String version) throws Exception {
        String bundleName = "orm";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(ORMService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(ORMService.class.getName());
        }
        ORMService ormService;
        if(System.getSecurityManager() != null) {
            ormService = (ORMService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (ORMService) context.getService(serviceReg);
                }
            });
        } else {
            ormService = (ORMService) context.getService(serviceReg);
        }
        ServiceFactory.setOrmService(ormService);
        ormService.init();
    }

    /**
     * Fetches the "awss3legacy" module's StoreService, registers it with StoreService under the
     * key "s3", then with ServiceFactory.
     */
    public static void setupS3OldService(final String version) throws Exception {
        String bundleName = "awss3legacy";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(StoreService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(StoreService.class.getName());
        }
        StoreService storeService;
        if(System.getSecurityManager() != null) {
            storeService = (StoreService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (StoreService) context.getService(serviceReg);
                }
            });
        } else {
            storeService = (StoreService) context.getService(serviceReg);
        }
        StoreService.register("s3", storeService);
        ServiceFactory.setStoreService(storeService);
    }

    /**
     * Fetches SequeLinkDriverService from the "odbc" module and registers it.
     */
    public static void setupSequeLinkODBC(final String version) throws Exception {
        final String bundleName = "odbc";
        if (!(_setupService(bundleName, version))) {
            return;
        }
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(SequeLinkDriverService.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(SequeLinkDriverService.class.getName());
        }
        SequeLinkDriverService sequeLinkDriverService;
        if(System.getSecurityManager() != null) {
            sequeLinkDriverService = (SequeLinkDriverService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (SequeLinkDriverService) context.getService(serviceReg);
                }
            });
        } else {
            sequeLinkDriverService = (SequeLinkDriverService) context.getService(serviceReg);
        }
        ServiceFactory.setSequelinkService(sequeLinkDriverService);
    }

    // Registers the image I/O providers found on the application class path.
    public static void setupImageProviders() {
        IIORegistry instance = IIORegistry.getDefaultInstance();
        // The scan uses the calling thread's context class loader, so providers visible only to
        // other loaders are not registered.
        instance.registerApplicationClasspathSpis();
    }
    
    /**
     * 
     * If GROOT_HOME is set, creates the groot class loader
     * 
     */
    private void setupGrootEnvironment() {
        // Does nothing unless the apim.home property is set.
        String grootDir = System.getProperty(GROOT_HOME);
        if(grootDir == null) {
            return;
        }
        // Strips any trailing slashes or backslashes, e.g. "/opt/x//" becomes "/opt/x". The
        // trimmed value is written back for later readers of the property.
        grootDir = grootDir.replaceAll("[/\\\\]*$", "");
        System.setProperty(GROOT_HOME, grootDir);
        grootDir = grootDir + _sep + "lib";
        try {
            if (new File(grootDir).exists()) {
                // Comma-separated list built from the lib directory, e.g.
                // "/opt/x/lib/updates/hotfix,/opt/x/lib/updates,/opt/x/lib/connector,/opt/x/lib".
                String grootClassPaths = grootDir + _sep + "updates" + _sep + "hotfix," + grootDir + _sep + "updates,"
                    + grootDir + _sep + "connector," + grootDir;
    
                // The parent is the system loader's parent, so the application class path is not
                // inherited. This class's loader is passed as the third argument.
                grootClassLoader = new GrootClassLoader( ClassloaderHelper.getInstance().getURLs(grootClassPaths),
                    ClassLoader.getSystemClassLoader().getParent(), this.getClass().getClassLoader());
            }else {
                CFLogs.SERVER_LOG.warn("The specified apim.home path does not exist.");
            }
        } catch(Exception e) {
            CFLogs.SERVER_LOG.warn(e);
        }
    }

    /**
     * 
     * Starts the groot server inside this JVM.
     * 
     * @throws Throwable
     */
    public void setupGrootServer() throws Throwable {
        // Needs the runtime service registered, because it reads the start flag. The server starts
        // only when the loader exists and the flag is null or true.
        setupGrootEnvironment();
        Boolean startAPIManager = ServiceFactory.getRuntimeService().getStartAPIManager();
        // Comparing with true unboxes the Boolean; the null test before it prevents a
        // NullPointerException.
        if(grootClassLoader != null && ( startAPIManager == null || startAPIManager == true) ) {
            CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "AMP"));
            // Saved here so the finally block can restore it whether the start succeeds or throws.
            ClassLoader coldfusionClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                // These two properties are always overwritten. The three below are set only when
                // not already present, so earlier values win.
                System.setProperty( "java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager" );
                System.setProperty( "org.jboss.logging.provider", "log4j2" );
                if (System.getProperty("log4j.configurationFile")==null){
                	System.setProperty( "log4j.configurationFile", "file:///"+ System.getProperty(GROOT_HOME) +_sep+"conf"+_sep+"log4j2.xml"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (System.getProperty( "Log4jContextSelector")==null){
                	System.setProperty( "Log4jContextSelector", "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector" ); 
                }
                if (System.getProperty( "AsyncLogger.RingBufferSize")==null){
                	System.setProperty( "AsyncLogger.RingBufferSize", "1048576" ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // Switched to the groot loader while the server class loads and starts, then
                // restored in finally.
                Thread.currentThread().setContextClassLoader( grootClassLoader );
                Class grootServerClass = grootClassLoader.loadClass( "com.adobe.amp.GrootServer" );
                Object grootServer = grootServerClass.getDeclaredConstructor().newInstance();
                Method method = grootServerClass.getMethod( "startAPIMasInVM" );
            apiManagerStarted = (Boolean)  method.invoke( grootServer );
            // When no flag was set, it is stored as true after the start call.
            if(startAPIManager == null) {
                ServiceFactory.getRuntimeService().setStartAPIManager(true);
            }
            } finally {
                Thread.currentThread().setContextClassLoader( coldfusionClassLoader );
            }
        }
    }

    /**
     * Stops groot server
     * 
     */
    public void stopGrootServer() {
       // Acts only if the start call returned true. A new GrootServer instance is constructed for
       // the stop call; the started instance is not kept.
       if(apiManagerStarted) {
    	   ClassLoader coldfusionClassLoader = Thread.currentThread().getContextClassLoader();
           try {
              Thread.currentThread().setContextClassLoader( grootClassLoader );
              Class grootServerClass = grootClassLoader.loadClass( "com.adobe.amp.GrootServer" );
              Object grootServer = grootServerClass.getDeclaredConstructor().newInstance();
              Method method = grootServerClass.getMethod( "stop" );
              method.invoke( grootServer );
           }catch(Throwable t) {
        	   CFLogs.SERVER_LOG.error(t);
           }finally {
              Thread.currentThread().setContextClassLoader( coldfusionClassLoader );
           }
       }
    }

    /**
     * Returns _path + "lib", e.g. "/opt/cf/lib", or null before any constructor has run.
     */
    public static String getLibPath() {
        if(_path == null) {
            return null;
        }
        return _path + getXMLFileDir();
    }
    
    /**
     * Resolved with getFile, so under Lambda this is an in-memory copy of the list.
     */
    private static File getBundleDependencyFile() {
        return getFile(INSTALLED_BUNDLES_TXT);
    }

    /**
     * Deploys the "felixclassloader" module with the default version and hands its
     * FelixClassloader service to BootstrapClassLoader. When invoked from a client, it stops after
     * deployment.
     */
    public static void setupFelixclassloader() throws Exception {
        String bundleName = "felixclassloader";
        if (!(_setupService(bundleName, null))) {
            return;
        }
        if(FelixUtil.invokedFromClient) {
            return;
        }
        
        final BundleContext context = felix.getBundleContext();
        ServiceReference serviceReg;
        if(System.getSecurityManager() != null) {
            serviceReg = (ServiceReference) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return context.getServiceReference(FelixClassloader.class.getName());
                }
            });
        } else {
            serviceReg = context.getServiceReference(FelixClassloader.class.getName());
        }
        FelixClassloader fcl;
        if(System.getSecurityManager() != null) {
            fcl = (FelixClassloader) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    return (FelixClassloader) context.getService(serviceReg);
                }
            });
        } else {
            fcl = (FelixClassloader) context.getService(serviceReg);
        }

        BootstrapClassLoader.setFelixClassloader(fcl);
    }

    /**
     * Creates and starts the framework once; later calls return immediately. Under Lambda the lib
     * path is always replaced with "/var/task/cfusion/lib".
     */
    public static void startFelixContainer(String lib) {
        if(ServerlessUtil.isLambdaEnv()) {
            lib = "/var/task/cfusion/lib";
        }
        if(felix != null)
            return;
        StringMap map = new StringMap();
        String packagesToImport = "";

        BufferedReader buf = null;
        try {
            // Each line of exportpackages.txt that does not start with "<!--" is joined with
            // commas. For example, lines "a.b", "<!-- x -->", "c.d" give "a.b,c.d".
            InputStream is = new FileInputStream(lib + "/exportpackages.txt");
            buf = new BufferedReader(new InputStreamReader(is));
            String line = buf.readLine();
            StringBuilder sb = new StringBuilder();
            while (line != null) {
                if (!line.startsWith("<!--")) {
                    sb.append(line).append(",");
                }
                line = buf.readLine();
            }
            // Drops the trailing comma. When no line was kept, this call throws; the catch logs it
            // and packagesToImport stays empty.
            sb.deleteCharAt(sb.length()-1);
            packagesToImport = sb.toString().trim();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        }finally {
            if (null != buf) {
                try {
                    buf.close();
                } catch (IOException e) {
                    CFLogs.SERVER_LOG.error(e);
                }
            }
        }

        // These packages from the host are exported to bundles in addition to the framework's
        // defaults.
        map.put("org.osgi.framework.system.packages.extra", packagesToImport);
        // The bundle cache directory comes from FelixUtil for this lib path.
        map.put("org.osgi.framework.storage", FelixUtil.getFelixCache(lib));
        // Inside a container, as SystemInfo reports, a non-empty boot delegation system property
        // is passed through to the framework.
        if (coldfusion.license.SystemInfo.isRunningInsideDocker()) {
            final String osgiBootDelegation = System.getProperty("org.osgi.framework.bootdelegation");
            if (osgiBootDelegation != null && osgiBootDelegation.length() > 0) {
                map.put("org.osgi.framework.bootdelegation",osgiBootDelegation);
            }
        }
        // The coldfusion.clearFelixCache property is converted with Cast._boolean. When true, the
        // cache is cleaned on the framework's first init.
        final Object clearCache = System.getProperties().get("coldfusion.clearFelixCache");
        if (clearCache != null && Cast._boolean(clearCache)) {
            map.put("org.osgi.framework.storage.clean","onFirstInit");
        }
        map.put("felix.systempackages.substitution","true");
        map.put(FELIX_LOG_LEVEL,CFLogLevel.getFelixLogLevel());
        // felix is assigned before init, so even if init or start throws BundleException, later
        // calls see it as non-null and return early.
        felix = new Felix(map);
        try {
            felix.init();
            felix.start();
        } catch (BundleException e) {
            CFLogs.SERVER_LOG.error("Felix container could not be started");
        }
    }

    /**
     * Stops the services and plugins in order.
     */
    public void stop() {
        // Writes "stopped" first, then stops each registered service in its own try, so one
        // failure does not block the rest. Most services are null-checked. Client scope, runtime,
        // security, license and logging are called without a check, inside a try that logs any
        // error.
        updateServerStatus("stopped");
        try {
            ArchiveDeployService archiveDeployService =  ServiceFactory.getArchiveDeployService();
            if( archiveDeployService != null) {
                archiveDeployService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }

        try {
            GraphingService graphingService = ServiceFactory.getNewGraphingService();
            if( graphingService != null) {
                graphingService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }

        try {
            XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
            if( xmlRpcService != null) {
                xmlRpcService.stop();
            }
        } catch (Throwable t) {
              CFLogs.SERVER_LOG.error(t);
        }
        try {
            MetricsService metricsService = ServiceFactory.getMetricsService();
            if( metricsService != null) {
                metricsService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {ServiceFactory.getClientScopeService().stop(); } catch (Throwable t) { CFLogs.SERVER_LOG.error(t); }
        try {
            RegistryService registryService = ServiceFactory.getRegistryService();
            if( registryService != null) {
                registryService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            CronService cronService = ServiceFactory.getCronService();
            if( cronService != null) {
                cronService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {ServiceFactory.getRuntimeService().stop(); } catch (Throwable t) { CFLogs.SERVER_LOG.error(t); }
        
        try {
            SolrService solrService = ServiceFactory.getSolrService();
            if( solrService != null) {
                solrService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            MailSpoolService mailSpoolService = ServiceFactory.getMailSpoolService();
            if( mailSpoolService != null) {
                mailSpoolService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            DataSourceService dataSourceService = ServiceFactory.getDataSourceService();
            if(dataSourceService!=null){
                dataSourceService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        
        try {
            DebuggingService debuggingService = ServiceFactory.getDebuggingService();
            if( debuggingService != null) {
                debuggingService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            SchedulerService schedulerService = ServiceFactory.getSchedulerService();
            if( schedulerService != null) {
                schedulerService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {ServiceFactory.getSecurityService().stop(); } catch (Throwable t) { CFLogs.SERVER_LOG.error(t); }
        try {ServiceFactory.getLicenseService().stop(); } catch (Throwable t) { CFLogs.SERVER_LOG.error(t); }
        try {ServiceFactory.getLoggingService().stop(); } catch (Throwable t) { CFLogs.SERVER_LOG.error(t); }
        try {
            DocumentService documentService = ServiceFactory.getDocumentService();
            if( documentService != null) {
                documentService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            EventGatewayService eventGatewayService = ServiceFactory.getEventProcessorService();
            if ( eventGatewayService != null) {
                eventGatewayService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
        	DotNetService dotNetService = ServiceFactory.getDotNetService();
        	if( dotNetService != null) {
        		dotNetService.stop();
        	}
        } catch( Throwable t ) {
        	CFLogs.SERVER_LOG.error( t );
        }
        try {
            WatchService watchService = ServiceFactory.getWatchService();
            if( watchService != null) {
                watchService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        try {
            MonitoringService monitoringService = ServiceFactory.getMonitoringService();
            if( monitoringService != null) {
                monitoringService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }

        try {
            // Connection pools are cleared after the datasource service has been stopped.
            JDBCManager manager = JDBCManager.getInstance();
            if( manager != null) {
                manager.clearPools();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }

        try{
            // The license service is queried here even though its stop() call has already run
            // above. The usage task is fetched by root directory, so it is the same one
            // setupUsageDataLog scheduled.
            LicenseService ls = ServiceFactory.getLicenseService();
            if(ls != null && ls.isCheckUsage()){
                UsageLoggerTimer usageLoggerTimer = UsageLoggerTimer.getTimer(getRoot());
                usageLoggerTimer.stopSend();
                usageLoggerTimer.stop();
                CFLogs.USAGEDATA_LOG.debug(RB.getString(this, "CFService.service.stop", "LicensingAnalyticsInfo"));
            }
        }catch(Throwable t){
            CFLogs.SERVER_LOG.error(t);
        }
        
        // The service registry is cleared before the framework stops.
        ServiceFactory.clear();
        try {
            if (felix != null) {
            felix.stop();
            // Waits up to coldfusion.felix.shutdown.timeout milliseconds, 2000 by default. felix
            // becomes null only after a normal wait, so a BundleException or interrupt leaves it
            // set.
            felix.waitForStop(Long.getLong("coldfusion.felix.shutdown.timeout", 2000));
            felix = null;
            }
        } catch (BundleException e) {
            CFLogs.SERVER_LOG.error(e);
        } catch (InterruptedException ie) {
            CFLogs.SERVER_LOG.error(ie);
        }
        
        try {
            // The translator's executor is shut down after the framework.
            NeoTranslator.shutDownExecutorService();
        } catch(Exception e){
        	CFLogs.SERVER_LOG.error(e);
        }
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.server.stop"));
    }

    /**
     * Some props required to disable update check.
     */
    private static void setSystemProperties() {
        // Sets two JVM-wide properties named for skipping update checks. start() sets them before
        // any service starts.
        System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
        System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
    }

    /**
     * In client mode the path comes from FelixUtil.libFolder; otherwise it needs the runtime
     * service registered. For example, "/opt/cf/lib/serverstatus.properties".
     */
    public static String getServerStatusFile(){
    	String lib = null;
        if(FelixUtil.invokedFromClient) {
            lib = FelixUtil.libFolder ;
        } else {
            lib = ServiceFactory.getRuntimeService().getLibDir();
        }
    	String file = lib +"/serverstatus.properties";
    	return file;
    }

    /**
     * Under Lambda this returns without touching any file. Otherwise it loads the existing
     * properties, sets "status", and rewrites the whole file, so the other keys are kept.
     */
    private void updateServerStatus(String status){
        if(ServerlessUtil.isLambdaEnv()) {
            return;
        }
    	try {
        	String file = getServerStatusFile();
            Properties prop = new Properties();
            // An empty file is created first so the read below does not fail on first use.
            if (!(new File(file).exists())){
                try {
                    new File(file).createNewFile();
                } catch (IOException e) {
                    CFLogs.SERVER_LOG.error(e);
                }
            }
            try(InputStream input = new FileInputStream(file);
				BufferedInputStream binput = new BufferedInputStream(input);
				ByteArrayOutputStream bufOut = new ByteArrayOutputStream();) {
				// Bytes are copied one at a time, then decoded with the platform default charset
				// by toString before Properties parses them.
				for(int resChar = binput.read(); resChar != -1; resChar = binput.read()) {
					bufOut.write((byte)resChar);		
				}
				String fileContent = bufOut.toString();
				prop.load(new StringReader(fileContent));
				prop.put("status", status);
			} catch (IOException ex) {
				CFLogs.SERVER_LOG.error(ex);
			}
            // Opening the output stream truncates the file, then all properties are written back
            // with an empty header comment.
            try (FileOutputStream fos = new FileOutputStream(new File(file))) {
                prop.store(fos, "");
            } catch (Exception e) {
            	CFLogs.SERVER_LOG.error(e);
            }

        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
    }
}
