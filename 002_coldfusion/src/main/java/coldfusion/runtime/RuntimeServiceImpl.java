/*
 * Loads, holds and persists the server-wide runtime settings, and answers runtime questions from
 * them: template and custom tag lookup, virtual-to-real path mapping, timeouts, caches, session
 * storage and thread pools. The constructor builds the read-only server scope first. load() then
 * deserializes a Vector of ConfigMaps from the settings file, fills defaults for missing keys,
 * binds each map to this service as its listener, and copies the values into typed fields through
 * ParseVariableSettings. store() writes the same Vector in the same slot order, then rebuilds the
 * resolved custom tags and cached fields and notifies service listeners. Most setters only change
 * a field and its map entry, so store() must follow for the change to persist. The class observes
 * PasswordUtils so that stored passwords are re-encrypted when the encryption seed changes.
 */
package coldfusion.runtime;

import coldfusion.CfmServletHelper;
import coldfusion.Version;
import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.compiler.CustomTagTable;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.mobile.MobileServlet;
import coldfusion.monitor.active.TemplateCacheMonitor;
import coldfusion.runtime.async.AsyncExecutorThreadPoolMetrics;
import coldfusion.runtime.async.Executor;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.session.InMemorySessionStorage;
import coldfusion.runtime.session.SessionStorage;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.ConfigMap;
import coldfusion.server.CorbaService;
import coldfusion.server.DebuggingService;
import coldfusion.server.FlexAssemblerService;
import coldfusion.server.LicenseService;
import coldfusion.server.RuntimeService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.tagext.net.CookieTag;
import coldfusion.util.FastHashtable;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.util.WebEntityResolver;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFSFileSystemOptionFactory;
import coldfusion.xml.rpc.CFCServletHelper;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RuntimeServiceImpl extends ServiceBase
  implements RuntimeService, Observer
{

  /**
   * Holds the cloud-services thread pool settings. A core or max size of zero is never used
   * directly: getCloudServicesThreadPoolCorePoolSize and getCloudServicesThreadPoolMaxPoolSize
   * replace zero with the server edition's default. ParseVariableSettings refreshes it from
   * misc_settings on every load and store.
   */
  public class CloudServicesThreadPoolConfiguration {

	  private int corePoolSize = 0;
	  private int maxPoolSize = 0;
	  private long keepAliveTime = DEFAULT_KEEP_ALIVE_TIME_CLOUD_SERVICES;

	  public int getCorePoolSize() {
		  return corePoolSize;
	  }

	  public void setCorePoolSize(int corePoolSize) {
		  this.corePoolSize = corePoolSize;
	  }

	  public int getMaxPoolSize() {
		  return maxPoolSize;
	  }

	  public void setMaxPoolSize(int maxPoolSize) {
		  this.maxPoolSize = maxPoolSize;
	  }

	  public long getKeepAliveTime() {
		  return keepAliveTime;
	  }

	  public void setKeepAliveTime(long keepAliveTime) {
		  this.keepAliveTime = keepAliveTime;
	  }
  }

  /**
   * Holds the GraphQL client thread pool settings, using the same rule that zero core or max size
   * means the edition default. ParseVariableSettings refreshes it from misc_settings on every load
   * and store.
   */
  public class GraphQLClientThreadPoolConfiguration {

	  private int corePoolSize = 0;
	  private int maxPoolSize = 0;
	  private long keepAliveTime = DEFAULT_KEEP_ALIVE_TIME_GRAPHQL_CLIENT;

	  public int getCorePoolSize() {
		  return corePoolSize;
	  }

	  public void setCorePoolSize(int corePoolSize) {
		  this.corePoolSize = corePoolSize;
	  }

	  public int getMaxPoolSize() {
		  return maxPoolSize;
	  }

	  public void setMaxPoolSize(int maxPoolSize) {
		  this.maxPoolSize = maxPoolSize;
	  }

	  public long getKeepAliveTime() {
		  return keepAliveTime;
	  }

	  public void setKeepAliveTime(long keepAliveTime) {
		  this.keepAliveTime = keepAliveTime;
	  }
  }

  /**
   * Settings file that load() deserializes and store() serializes. It is also registered as the
   * watched file in the constructors.
   */
  private File file;
  /**
   * Install root. The lib directory, the version lookups for the server scope, and the fallback
   * temp cache root are all derived from it.
   */
  private String neoRoot;
  /**
   * whitespace through httpPoolingSettings are the slots of the persisted Vector, indices 0 to 19
   * in the order store() appends them: whitespace 0, locking 1, cfx_tags 2, custom_tags 3, corba
   * 4, applets 5, variables 6, errors 7, mappings 8, request_settings 9, template_settings 10,
   * charset_settings 11, CF5Compatibility 12, form_settings 13, scriptProtect 14, misc_settings
   * 15, report_settings 16, requestThrottleSettings 17, apiManagerSettings 18, httpPoolingSettings
   * 19. load() reads the same indices, so a new slot must be appended at the end in both methods.
   */
  protected Boolean whitespace;
  protected ConfigMap locking;
  protected ConfigMap cfx_tags;
  protected ConfigMap custom_tags;
  protected ConfigMap corba;
  protected ConfigMap applets;
  protected ConfigMap variables;
  protected ConfigMap errors;

  /**
   * Unlike the other maps, applications is created here rather than read from the Vector. load()
   * only binds it and registers the listener, and store() does not write it.
   */
  protected ConfigMap applications = new ConfigMap();
  protected ConfigMap mappings;
  protected ConfigMap request_settings;
  protected ConfigMap template_settings;
  protected ConfigMap charset_settings;
  protected ConfigMap form_settings;
  protected ConfigMap misc_settings;
  protected ConfigMap report_settings;
  protected ConfigMap requestThrottleSettings;
  protected ConfigMap apiManagerSettings;
  protected ConfigMap httpPoolingSettings;//HTTP Pooling Feature
  /**
   * These static defaults are shared by every instance. ParseVariableSettings and the charset
   * setters overwrite them from charset_settings, and the static getters expose the last values
   * written.
   */
  protected static String defaultMailCharset = "UTF-8";
  protected static String defaultCharset = "UTF-8";
  protected ConfigMap CF5Compatibility;
  protected String CFFormScriptSrc;
  /**
   * Initial value used only as the default that load() puts into form_settings when the key is
   * missing. After that, ParseVariableSettings reads it back from the map.
   */
  protected Boolean loadRSLLibraries = Boolean.TRUE;
  protected String CFFormCodeBaseUrl = "http://java.sun.com/products/plugin/1.3/jinstall-13-win32.cab#Version=1,3,0,0";
  protected int numSimultaneousReports = 1;
  /**
   * In the Vector this slot holds a plain String rather than a ConfigMap. Files with fewer than 15
   * slots leave it empty.
   */
  protected String scriptProtect = "";
  /**
   * Static, like the charsets. ParseVariableSettings and setDefaultLongIntegerFormat overwrite it
   * from the CF5Compatibility map key longIntegerFormat.
   */
  protected static boolean defaultLongIntegerFormat = false;
  private String comMapperDir;
  private String registryDir;
  /**
   * Values for applicationCFCSearchCondition. In misc_settings they are stored as strings under
   * applicationCFCSearchLimit, so "2" is parsed to APPLICATION_CFC_TILL_WWWROOT.
   */
  public static final int APPLICATION_CFC_DEFAULT = 1;
  public static final int APPLICATION_CFC_TILL_WWWROOT = 2;
  public static final int APPLICATION_CFC_IN_WWWROOT = 3;
  /**
   * Name of the system property that mirrors request_settings cacheWebServerPath. load() sets it,
   * and setCachePaths writes the same literal name.
   */
  protected static final String CACHE_REAL_PATH = "cache.webserver.paths";
  private int applicationCFCSearchCondition = APPLICATION_CFC_DEFAULT;
  private String googleMapKey = null ;
  private String serverMobileContext = null ;
  private String mobileKey = null ;
  private boolean isServerMobileEnabled = false ;

  /**
   * Timeouts in seconds, derived by ParseVariableSettings from the "d,h,m,s" strings in the
   * variables map.
   */
  private long appTimeout;
  private long appMaxTimeout;
  private long sessionTimeout;
  private long sessionMaxTimeout;
  private String sessionStorage;
  private String sessionStorageHost;
  private String redisCacheStorageHost;
  private boolean redisCacheStorageIsSSL;
  /**
   * Port and timeout keep these defaults whenever misc_settings holds null for their keys.
   * ParseVariableSettings only overwrites them for non-null values.
   */
  private int sessionStoragePort = 6379;
  private int sessionStorageTimeout = 2000;
  private int redisCacheStoragePort;
  private boolean sessionStorageCluster;
  /**
   * Live session storage created by initSessionStore. It stays null under command-line compile,
   * and also when redis is configured but no session storage service exists.
   */
  private SessionStorage sessionStore;
  /**
   * Storage names. initializeSessionStorage compares them case-insensitively, while
   * isSessionEnabled compares "redis" exactly.
   */
  private static final String IN_MEMORY_STORAGE = "memory";
  private static final String REDIS_STORAGE = "redis";
  private Boolean            isAppEnabled;
  private Boolean            isSessionEnabled;
  private Boolean            useJ2eeSession;
  /**
   * Post limits. ParseVariableSettings falls back to 500 and 100 when the request_settings entries
   * are null, and writes the fallback back into the map.
   */
  private float              postSizeLimit = 500;
  private int                postParametersLimit = 100;
  private boolean     isSecureJSON;
  private boolean     preserveCaseForSerialize;
  private boolean     mutateObject;
  private String      secureJSONPrefix;
  private String      serverCFC;
  private boolean     enableInMemoryFileSystem;
  private int         inMemoryFileSystemLimit;
  private int         inMemoryFileSystemAppLimit;
  private boolean     httpOnlySessionCookie;
  private boolean     secureSessionCookie;
  private int         sessionCookieTimeout;
  private String      sessionCookieDomain;
  private boolean     internalCookiesDisableUpdate;
  private String      sessionCookieSamesite;
  private int         maxUnzipRatio;
  private boolean     isPureJavaKit = false;
  private long        requestTimeoutLimit;
  private boolean     timeoutRequestsEnabled = true;
  private boolean     logSlowRequestsEnabled = false;
  private long        slowRequestTimeLimit;
  private boolean     trustedCacheEnabled = false;
  private boolean     inRequestTemplateCacheEnabled = true;
  private boolean     componentCacheEnabled = true;
  private boolean    internalCacheForQueryEnabled = false;
  private int         cfthread_pool = 10;
  private boolean     cfcTypeCheckEnabled = true;
  private int         imageExpiryTime = 300;
  /**
   * Per-application settings switch. When it is true, template, custom tag and path resolution
   * consult the current application's settings before the server-wide ones.
   */
  private boolean     isPerAppSettingsEnabled = DEFAULT_ISPERAPPSETTINGSENABLED;
  private long        cFaaSGeneratedFilesExpiryTime = DEFAULT_CFaaS_GENERATEDFILES_EXPIRY_TIME;
  private boolean disableServiceFactory = DEFAULT_DISABLE_SERVICE_FACTORY;
  private boolean allowExtraAttributesInAttrColl = DEFAULT_ALLOW_EXTRA_ATTRS_ATTRCOLL;
  private boolean enableServerCFC = DEFAULT_ENABLE_SERVER_CFC;
  private boolean disableUnnamedAppScopeDump = DEFAULT_DISABLE_DUMP_UNNAMED_APPSCOPE;
  private boolean allowAppVarInContext = DEFAULT_ALLOW_APPVAR_INSERVCONTEXT;
  private String compileExtForInclude = DEFAULT_COMPILE_EXT_INCLUDE;
  private String blockedExtForFileUpload = DEFAULT_BLOCKED_EXT_FOR_FILEUPLOAD;
  private String ORMSearchIndexDirectory;
  /**
   * Defaults for the request queue limits and the queue timeout. load() fills them into
   * request_settings, and getQueueLimit and getQueueTimeout use the same numbers (8, 5, 5, 5 and
   * 60) as literal fallbacks.
   */
  private static final int DEFAULT_REQUEST_LIMIT = 8;
  private static final int DEFAULT_FLASHREMOTING_LIMIT = 5;
  private static final int DEFAULT_CFC_LIMIT = 5;
  private static final int DEFAULT_WEBSERVICE_LIMIT = 5;
  private static final int DEFAULT_REPORT_LIMIT = 8;
  private static final int DEFAULT_QUEUE_TIMEOUT = 60;
  private static final int DEFAUTL_POST_PARAM_LIMIT = 100;
  private static final boolean DEFAULT_ISPERAPPSETTINGSENABLED = true;
  private static final boolean DEFAULT_DISABLE_SERVICE_FACTORY = false;
  private static final boolean DEFAULT_ALLOW_EXTRA_ATTRS_ATTRCOLL = true;
  private static final boolean DEFAULT_ENABLE_SERVER_CFC = false;
  private static final long DEFAULT_CFaaS_GENERATEDFILES_EXPIRY_TIME = 30;
  private static final boolean DEFAULT_DISABLE_DUMP_UNNAMED_APPSCOPE = false;
  private static final boolean DEFAULT_ALLOW_APPVAR_INSERVCONTEXT = false;
  public static final String DEFAULT_COMPILE_EXT_INCLUDE = "";
  private static final boolean DEFAULT_ALLOW_REST_DISCOVERY = false;
  private static final String START_API_MANAGER = "startAPIManager";
  private static final String ALLOW_REST_DISCOVERY = "allowRestDiscovery";
  private static final boolean DEFAULT_ENABLE_NULL_SUPPORT = false;
  private static final boolean DEFAULT_USE_JAVA_AS_REGEX_ENGINE = false;
  private static final String ENABLE_NULL_SUPPORT = "enableNullSupport";
  private static final String USE_JAVA_AS_REGEX_ENGINE = "useJavaAsRegexEngine";
  private static final String MAX_THREAD_COUNT_FOR_PARALLEL_CALLS = "maxThreadCountForParallelCalls";
  private static final int DEFAULT_CORE_POOL_SIZE = 0;
  private static final int DEFAULT_CORE_POOL_SIZE_CLOUD_SERVICES = 0;
  private static final int DEFAULT_CORE_POOL_SIZE_GRAPHQL_CLIENT = 0;
  /**
   * Upper bound applied by load() to maxThreadCountForParallelCalls.
   * setMaxThreadCountForParallelCalls clamps with the same value written as a literal.
   */
  private static final int MAX_THREAD_LIMIT = 50;
  private static final int DEFAULT_MAX_UNZIP_RATIO = 100;
  /**
   * Available processors capped at 10. With 16 processors the default is 10; with 4 it is 4.
   */
  private static final int DEFAULT_MAX_PARALLEL_THREAD_COUNT =
      Math.min(Runtime.getRuntime().availableProcessors(), 10);
  /**
   * A zero pool size means "not configured": getMaxPoolSize, getCorePoolSize and the cloud and
   * GraphQL getters then return the server edition's default.
   */
  private static final int DEFAULT_MAX_POOL_SIZE = 0;
  private static final int DEFAULT_MAX_POOL_SIZE_CLOUD_SERVICES = 0;
  private static final int DEFAULT_MAX_POOL_SIZE_GRAPHQL_CLIENT = 0;
  private static final long DEFAULT_KEEP_ALIVE_TIME = 6000L;
  private static final long DEFAULT_KEEP_ALIVE_TIME_GRAPHQL_CLIENT = 6000L;
  private static final long DEFAULT_KEEP_ALIVE_TIME_CLOUD_SERVICES = 6000L;
  private boolean isCommandLineCompile = false;
  private String workingDir;
  private boolean isFileLockEnabled = true;
  private FlexAssemblerService flexAssemblerService=null;
  private String tmpCacheDir;
  private Boolean startAPIManager = null;
  private boolean allowRestDiscovery = DEFAULT_ALLOW_REST_DISCOVERY;
  private boolean enableNullSupport = DEFAULT_ENABLE_NULL_SUPPORT;
  private boolean useJavaAsRegexEngine = DEFAULT_USE_JAVA_AS_REGEX_ENGINE;
  private int maxThreadCountForParallelCalls = DEFAULT_MAX_PARALLEL_THREAD_COUNT;
  private int corePoolSize = DEFAULT_CORE_POOL_SIZE;
  private int maxPoolSize = DEFAULT_MAX_POOL_SIZE;
  private long keepAliveTime = DEFAULT_KEEP_ALIVE_TIME;
  /**
   * Cloud-services and GraphQL pool settings are held in these per-instance objects rather than in
   * plain fields.
   */
  private CloudServicesThreadPoolConfiguration configuration = new CloudServicesThreadPoolConfiguration();
  private GraphQLClientThreadPoolConfiguration gqlThreadPoolConfig = new GraphQLClientThreadPoolConfiguration();
  public static final String OLDSEEDVAL = "OLD_SEED_PLACEHOLDER";
  /**
   * Encryption seed received from PasswordUtils through update(). It is null until the first
   * notification, and every encrypt and decrypt call in this class passes it.
   */
  private String seed;

  /**
   * The server scope is built before anything else because updateCustomTags (run from load)
   * evaluates #server.…# expressions against it.
   */
  public RuntimeServiceImpl(File file, String neoRoot)
  {
    this.file = file;
    this.neoRoot = neoRoot;
    setupServerScope(neoRoot);
    setEnableWatch(true);
    setWatchFile(file);
  }

  /**
   * The app server is set before setupServerScope so that the scope's "appserver" entry records
   * it. The form script source is derived from the context root: "/app" gives
   * "/app/cf_scripts/scripts". load() later uses this value only when the local form settings lack
   * CFFormScriptSrc.
   */
  public RuntimeServiceImpl(File file, String neoRoot, String appServer,String context_root)
  {
    this.file = file;
    this.neoRoot = neoRoot;
    setAppServer(appServer);
    setupServerScope(neoRoot);
        this.CFFormScriptSrc = context_root + "/cf_scripts/scripts";
    setEnableWatch(true);
    setWatchFile(file);
  }


    /**
     * The flag is assigned after this(...), so setupServerScope runs with the default false. The
     * flag later makes loadCorba and initSessionStore do nothing, and it enables the web-root and
     * working-directory fallbacks in resolveTemplatePath.
     */
    public RuntimeServiceImpl(File file, String neoRoot, boolean isCommandLineCompile)
    {
      this(file,neoRoot);
      this.isCommandLineCompile=isCommandLineCompile;

    }


   /**
    * Like the command-line constructor, and also records a working directory. resolveTemplatePath
    * tries that directory last for absolute template paths.
    */
   public RuntimeServiceImpl(File file, String neoRoot, String workingDir, boolean isCommandLineCompile)
    {
         this(file,neoRoot);
         this.isCommandLineCompile=isCommandLineCompile;
         this.workingDir = workingDir;
    }



  public Map getApplications()
  {
    return this.applications;
  }

  public Map getErrors() {
    return this.errors;
  }

  /**
   * load() fills site_wide with "" when it is missing, so a loaded errors map returns "" rather
   * than null for an unset handler.
   */
  public String getSiteWideErrorHandler() {
    if (this.errors != null)
    {
      Object v = this.errors.get("site_wide");
      return v.toString();
    }
    return null;
  }

  /**
   * A null handler is ignored. Any other value must end in cfm, cfml, htm or html, or
   * InvalidFileExtensionException is thrown. An empty string passes validation, which is how
   * load() clears an invalid handler.
   */
  public void setSiteWideErrorHandler(String handler) {
    if (handler != null)
    {
      validateFileExtension(handler, "cfm,cfml,htm,html");
      this.errors.put("site_wide", handler);
    }
  }

  public String getTimeoutErrorHandler() {
    if (this.errors != null)
    {
      Object v = this.errors.get("queue_timeout");
      return v.toString();
    }
    return null;
  }

  /**
   * Only static htm and html pages are accepted for the queue-timeout handler, unlike the
   * site-wide and missing-template handlers.
   */
  public void setTimeoutErrorHandler(String handler) {
    if (handler != null)
    {
      validateFileExtension(handler, "htm,html");
      this.errors.put("queue_timeout", handler);
    }
  }

  public String getMissingTemplateErrorHandler() {
    if (this.errors != null)
    {
      Object v = this.errors.get("missing_template");
      return v.toString();
    }
    return null;
  }

  public void setMissingTemplateErrorHandler(String handler)
  {
    if (handler != null)
    {
      validateFileExtension(handler, "cfm,cfml,htm,html");
      this.errors.put("missing_template", handler);
    }
  }

  public Map getMappings()
  {
    return this.mappings;
  }

  /**
   * Persists immediately. The checked ServiceException from store() is rethrown wrapped in the
   * unchecked ServiceRuntimeException.
   */
  public void setMappingsCFIDEPath(String cfidePath) {
    this.mappings.put("/CFIDE", cfidePath);
    try {
      store();
    } catch (ServiceException e) {
      throw new ServiceRuntimeException(e);
    }
  }

  public Boolean getWhitespace() {
    return this.whitespace;
  }

  /**
   * Converts the setting through Cast._int and treats any positive number as on: "1" gives true,
   * "0" gives false. The change is stored immediately.
   */
  public void setWhitespace(String setting) {
    this.whitespace = (new Boolean(Cast._int(setting) > 0));
    try {
      store();
    } catch (ServiceException e) {
      throw new ServiceRuntimeException(e);
    }
  }

  public Map getLocking() {
    return this.locking;
  }

  public Map getCfxtags() {
    return this.cfx_tags;
  }

  public Map getCustomtags()
  {
    return this.custom_tags;
  }

  public Map getCorba() {
    return this.corba;
  }

  public Map getApplets() {
    return this.applets;
  }

  public Map getVariables()
  {
    return this.variables;
  }

  public String getRootDir()
  {
    return this.neoRoot;
  }

  /**
   * For example, neoRoot "/opt/cf" gives "/opt/cf/lib" on a system whose separator is '/'.
   */
  public String getLibDir() { return this.neoRoot + File.separator + "lib";
  }

  public void setComMapperDir(String dir)
  {
    this.comMapperDir = dir;
  }

  public String getComMapperDir() {
    return this.comMapperDir;
  }

  public void setRegistryDir(String dir) {
    this.registryDir = dir;
  }

  public String getRegistryDir() {
    return this.registryDir;
  }

  public Map getRequestSettings() {
    return this.request_settings;
  }

  public Map getCharsetSettings() {
    return this.charset_settings;
  }

  public Map getRequestThrottleSettings() {
    return this.requestThrottleSettings;
  }

  public String getScriptProtect() {
    return this.scriptProtect;
  }

  /**
   * Stores immediately, like setWhitespace. The value becomes Vector slot 14 on the next write.
   */
  public void setScriptProtect(String scriptProtect) {
    this.scriptProtect = scriptProtect;
    try {
      store();
    } catch (ServiceException e) {
      throw new ServiceRuntimeException(e);
    }
  }

  public boolean isFileLockEnabled() {
    return this.isFileLockEnabled;
  }

  public Map getMiscSettings()
  {
    return this.misc_settings;
  }

  public Map getReportSettings()
  {
    return this.report_settings;
  }

  public void setApiManagerSettings(ConfigMap apiManagerSettings) {
    this.apiManagerSettings = apiManagerSettings;
  }

  public Map getApiManagerSettings() {
    return apiManagerSettings;
  }

  public ConfigMap getHttpPoolingSettings() {
	return this.httpPoolingSettings;
  }

  public void setHttpPoolingSettings(ConfigMap httpPoolingSettings) {
	this.httpPoolingSettings = httpPoolingSettings;
  }

public int getMaxUnzipRatio()
  {
    return this.maxUnzipRatio;
  }

  /**
   * The map key is "maxUnzip". load() removes any leftover "maxUnzipRatio" key, so only "maxUnzip"
   * is read back by ParseVariableSettings.
   */
  public void setMaxUnzipRatio(int ratio)
  {
    this.maxUnzipRatio = ratio;
    this.misc_settings.put("maxUnzip", Integer.valueOf(this.maxUnzipRatio));
  }

  /**
   * The base service starts first. Then this instance registers as an observer of the seed holder,
   * so update() receives seed changes, and the session store is created once without forcing.
   */
  public void start()
    throws ServiceException
  {
    super.start();
    PasswordUtils.getInstance(this.neoRoot).addObserver(this);
    initSessionStore(false);
  }

  /**
   * Reads the settings file twice. loadSettings supplies most slots, while a second
   * deserialization with the flag true supplies custom tags, mappings, the form script source and
   * some misc values. Any failure during reading or defaulting is printed and rethrown as
   * ServiceException before the maps are bound. After that the maps are bound and watched, the
   * error handlers are validated, and the cached fields are parsed.
   */
  public void load()
    throws ServiceException
  {
    try {
      Vector settings = loadSettings();
      Vector localSettings = (Vector)deserialize(this.file, true);
      this.whitespace = (Boolean)settings.elementAt(0);
      this.locking = (ConfigMap)settings.elementAt(1);
      this.cfx_tags = (ConfigMap)settings.elementAt(2);
      // Custom tags and mappings come from the second deserialization, not from the first.
      this.custom_tags = (ConfigMap)localSettings.elementAt(3);
      this.corba = (ConfigMap)settings.elementAt(4);
      this.applets = (ConfigMap)settings.elementAt(5);
      this.variables = (ConfigMap)settings.elementAt(6);
      this.errors = (ConfigMap)settings.elementAt(7);
      // Filling the three handler keys with "" keeps the handler getters from reading a missing
      // entry.
      initMissingSetting(this.errors, "queue_timeout", "");
      initMissingSetting(this.errors, "missing_template", "");
      initMissingSetting(this.errors, "site_wide", "");
      this.mappings = (ConfigMap)localSettings.elementAt(8);
      this.request_settings = (ConfigMap)settings.elementAt(9);
      // Request queue defaults: requestLimit 8, flashRemotingLimit 5, webserviceLimit 5, CFCLimit
      // 5, queueTimeout 60, cacheWebServerPath false, postParametersLimit 100. Existing values are
      // kept.
      initMissingSetting(this.request_settings, "requestLimit", new Integer(DEFAULT_REQUEST_LIMIT));
      initMissingSetting(this.request_settings, "flashRemotingLimit", new Integer(DEFAULT_FLASHREMOTING_LIMIT));
      initMissingSetting(this.request_settings, "webserviceLimit", new Integer(DEFAULT_WEBSERVICE_LIMIT));
      initMissingSetting(this.request_settings, "CFCLimit", new Integer(DEFAULT_CFC_LIMIT));
      initMissingSetting(this.request_settings, "queueTimeout", new Integer(DEFAULT_QUEUE_TIMEOUT));
      initMissingSetting(this.request_settings, "cacheWebServerPath", Boolean.FALSE);
      initMissingSetting(this.request_settings, "postParametersLimit", new Integer(DEFAUTL_POST_PARAM_LIMIT));
      // Mirrors the path-caching flag into a system property, so cacheWebServerPath must be
      // present; the line above guarantees it.
      System.setProperty(CACHE_REAL_PATH, this.request_settings.get("cacheWebServerPath").toString());
      this.template_settings = (ConfigMap)settings.elementAt(10);
      initMissingSetting(this.template_settings, "componentCacheEnabled", Boolean.TRUE);
      // Files written with fewer slots are accepted. For every slot from 11 on, a missing entry
      // becomes an empty ConfigMap that is then filled with defaults. A 12-element Vector, for
      // example, yields charset settings from index 11 and a new, empty CF5Compatibility map.
      if (settings.size() > 11)
        this.charset_settings = (ConfigMap)settings.elementAt(11);
      else {
        this.charset_settings = new ConfigMap();
      }
      initMissingSetting(this.charset_settings, "defaultCharset", defaultCharset);
      initMissingSetting(this.charset_settings, "defaultMailCharset", defaultMailCharset);
      if (settings.size() > 12)
        this.CF5Compatibility = (ConfigMap)settings.elementAt(12);
      else {
        this.CF5Compatibility = new ConfigMap();
      }
      initMissingSetting(this.CF5Compatibility, "longIntegerFormat", Boolean.valueOf(defaultLongIntegerFormat));
      ConfigMap local_form_settings = null;
      // When slot 13 exists in the first read, it is also read from the second deserialization.
      // Both Vectors must therefore have at least 14 elements in that case.
      if (settings.size() > 13) {
        this.form_settings = (ConfigMap)settings.elementAt(13);
        local_form_settings = (ConfigMap)localSettings.elementAt(13);
      } else {
        this.form_settings = new ConfigMap();
        local_form_settings = new ConfigMap();
      }
      // The script source stored in form_settings is always taken from the second read, falling
      // back to the constructor-derived value. It is written with the three-argument put used by
      // setCFFormScriptSrc.
      initMissingSetting(local_form_settings, "CFFormScriptSrc", this.CFFormScriptSrc);
      this.form_settings.put("CFFormScriptSrc", local_form_settings.get("CFFormScriptSrc"), false);
      initMissingSetting(this.form_settings, "loadRSLLibraries", this.loadRSLLibraries);
      initMissingSetting(this.form_settings, "CFFormCodeBaseUrl", this.CFFormCodeBaseUrl);
      if (settings.size() > 14)
        this.scriptProtect = (String)settings.elementAt(14);
      else {
        this.scriptProtect = "";
      }
      if (settings.size() > 15)
        this.misc_settings = (ConfigMap)settings.elementAt(15);
      else {
        this.misc_settings = new ConfigMap();
      }
      // Slot 15 of the second read must exist. Its ORMSearchIndexDirectory replaces the one in
      // misc_settings, even when that value is null.
      ConfigMap local_misc_settings = (ConfigMap)localSettings.elementAt(15);
      this.misc_settings.put("ORMSearchIndexDirectory", local_misc_settings.get("ORMSearchIndexDirectory"));
      initMissingSetting(this.misc_settings, "enableFlexDataServices", Boolean.FALSE);
      initMissingSetting(this.misc_settings, "flexAssemblerIPList", "");
      initMissingSetting(this.misc_settings, "enableFlashRemoting", Boolean.TRUE);
      initMissingSetting(this.misc_settings, "enableRmiSSL", Boolean.FALSE);
      initMissingSetting(this.misc_settings, "RmiSSLKeystore", "");
      initMissingSetting(local_misc_settings, "RmiSSLKeystorePassword", "");
      initMissingSetting(this.misc_settings, "DataServiceId", "default");
      initMissingSetting(this.misc_settings, "fileLockEnabled", Boolean.valueOf(this.isFileLockEnabled));
      initMissingSetting(this.misc_settings, "cfthreadpool", new Integer(10));
      initMissingSetting(this.misc_settings, "isPerAppSettingsEnabled", Boolean.valueOf(DEFAULT_ISPERAPPSETTINGSENABLED));
      initMissingSetting(this.misc_settings, "cFaaSGeneratedFilesExpiryTime", Long.valueOf(DEFAULT_CFaaS_GENERATEDFILES_EXPIRY_TIME));
      initMissingSetting(this.misc_settings, "disableServiceFactory", Boolean.valueOf(DEFAULT_DISABLE_SERVICE_FACTORY));
      initMissingSetting(this.misc_settings, "cfcTypeCheckEnabled", Boolean.TRUE);
      initMissingSetting(this.misc_settings, "imageExpiryTime", new Integer(300));
      initMissingSetting(this.misc_settings, "preserveCaseForSerialize", Boolean.FALSE);
      initMissingSetting(this.misc_settings, "secureJSON", Boolean.FALSE);
      initMissingSetting(this.misc_settings, "secureJSONPrefix", "//");
      // initMissingSetting only adds absent keys, so of the two secureJSON defaults the FALSE
      // above is the one applied to a map that lacks the key.
      initMissingSetting(this.misc_settings, "secureJSON", Boolean.TRUE);
      initMissingSetting(this.misc_settings, "enableInMemoryFileSystem", Boolean.TRUE);
      initMissingSetting(this.misc_settings, "inMemoryFileSystemLimit", new Integer(100));
      initMissingSetting(this.misc_settings, "inMemoryFileSystemAppLimit", new Integer(20));
      initMissingSetting(this.misc_settings, "inMemoryFileSystemAppLimit", new Integer(20));
      initMissingSetting(this.misc_settings, "allowExtraAttributesInAttrColl", Boolean.valueOf(DEFAULT_ALLOW_EXTRA_ATTRS_ATTRCOLL));
      initMissingSetting(this.misc_settings, "maxOutputBufferSize", new Integer(1024));
      initMissingSetting(this.misc_settings, "enableServerCFC", Boolean.valueOf(DEFAULT_ENABLE_SERVER_CFC));
      initMissingSetting(this.misc_settings, "serverCFC", "Server");
      initMissingSetting(this.misc_settings, "googleMapKey", "");
      initMissingSetting(this.misc_settings, "mobileKey", "");
      // The mobile context and enabled flag are always taken from MobileServlet. The puts
      // overwrite any stored value, so the file never overrides the servlet's current state.
      String mContext = MobileServlet.getMobileRestMapping();
      this.serverMobileContext = mContext;
      initMissingSetting(this.misc_settings, "serverMobileContext", mContext);
      this.misc_settings.put("serverMobileContext", mContext);
      boolean serverMobileEnabled = MobileServlet.isServerMobileEnabled();
      this.isServerMobileEnabled = serverMobileEnabled;
      this.misc_settings.put("isServerMobileEnabled", Boolean.valueOf(serverMobileEnabled));
      initMissingSetting(this.misc_settings, "isServerMobileEnabled", Boolean.valueOf(serverMobileEnabled));
      initMissingSetting(this.misc_settings, "ORMSearchIndexDirectory", "");
      initMissingSetting(this.misc_settings, "applicationCFCSearchLimit", "1");
      initMissingSetting(this.misc_settings, "httpOnlySessionCookie", Boolean.TRUE);
      initMissingSetting(this.misc_settings, "secureSessionCookie", Boolean.FALSE);
      // The session cookie timeout defaults to CookieTag.Max_Cookie_Age.
      initMissingSetting(this.misc_settings, "sessionCookieTimeout", CookieTag.Max_Cookie_Age);
      initMissingSetting(this.misc_settings, "sessionCookieDomain", "");
      initMissingSetting(this.misc_settings, "internalCookiesDisableUpdate", Boolean.FALSE);
      initMissingSetting(this.misc_settings, "sessionCookieSamesite", "");
      initMissingSetting(this.misc_settings, "dumpunnamedappscope", Boolean.valueOf(DEFAULT_DISABLE_DUMP_UNNAMED_APPSCOPE));
      initMissingSetting(this.misc_settings, "allowappvarincontext", Boolean.valueOf(DEFAULT_ALLOW_APPVAR_INSERVCONTEXT));
      initMissingSetting(this.misc_settings, "compileextforinclude", DEFAULT_COMPILE_EXT_INCLUDE);
      // maxUnzip defaults to 100. The old "maxUnzipRatio" key is dropped, so only "maxUnzip" is
      // persisted on the next store.
      initMissingSetting(this.misc_settings, "maxUnzip", Integer.valueOf(DEFAULT_MAX_UNZIP_RATIO));
      if (this.misc_settings.containsKey("maxUnzipRatio")) {
        this.misc_settings.remove("maxUnzipRatio");
      }
      initMissingSetting(this.misc_settings, "sessionStorage", IN_MEMORY_STORAGE);
      initMissingSetting(this.misc_settings, "sessionStorageHost", "");
      initMissingSetting(this.misc_settings, "sessionStoragePort", Integer.valueOf(6379));
      initMissingSetting(local_misc_settings, "sessionStoragePassword", "");
      initMissingSetting(this.misc_settings, "sessionStorageTimeout", Integer.valueOf(2000));
      // Redis cache host, port, password, SSL flag and the session storage cluster flag live in
      // template_settings, not misc_settings. Their getters and setters read and write that map.
      initMissingSetting(this.template_settings, "redisCacheStorageHost", "");
      initMissingSetting(this.template_settings, "redisCacheStoragePort", Integer.valueOf(0));
      initMissingSetting(this.template_settings, "redisCacheStoragePassword", "");
      initMissingSetting(this.template_settings, "redisCacheStorageIsSSL", Boolean.FALSE);
      initMissingSetting(this.template_settings, "sessionStorageCluster", Boolean.FALSE);
      initMissingSetting(this.misc_settings, ENABLE_NULL_SUPPORT, Boolean.valueOf(DEFAULT_ENABLE_NULL_SUPPORT));
      // Null support and the regex engine are read back right after their defaults are filled, so
      // these fields are correct even before ParseVariableSettings runs.
      this.enableNullSupport = ((Boolean)this.misc_settings.get(ENABLE_NULL_SUPPORT)).booleanValue();
      initMissingSetting(this.misc_settings, USE_JAVA_AS_REGEX_ENGINE, Boolean.valueOf(DEFAULT_USE_JAVA_AS_REGEX_ENGINE));
      this.useJavaAsRegexEngine = ((Boolean)this.misc_settings.get(USE_JAVA_AS_REGEX_ENGINE)).booleanValue();
      initMissingSetting(this.misc_settings, MAX_THREAD_COUNT_FOR_PARALLEL_CALLS, Integer.valueOf(DEFAULT_MAX_PARALLEL_THREAD_COUNT));
      // A stored value above 50 is clamped: 80 becomes 50, while 8 stays 8. The stored map value
      // itself is not changed.
      this.maxThreadCountForParallelCalls = Math.min(MAX_THREAD_LIMIT,
        Cast._int(this.misc_settings.get(MAX_THREAD_COUNT_FOR_PARALLEL_CALLS)));
      // Pool keys are filled with 0 for the sizes and 6000 for keep-alive. A 0 size is later
      // resolved to the edition default by the getters.
      initMissingSetting(this.misc_settings, CORE_POOL_SIZE, Integer.valueOf(DEFAULT_CORE_POOL_SIZE));
      initMissingSetting(this.misc_settings, MAX_POOL_SIZE, Integer.valueOf(DEFAULT_MAX_POOL_SIZE));
      initMissingSetting(this.misc_settings, KEEP_ALIVE_TIME, Long.valueOf(DEFAULT_KEEP_ALIVE_TIME));
      initMissingSetting(this.misc_settings, CORE_POOL_SIZE_CLOUD_SERVICES, Integer.valueOf(DEFAULT_CORE_POOL_SIZE_CLOUD_SERVICES));
      initMissingSetting(this.misc_settings, MAX_POOL_SIZE_CLOUD_SERVICES, Integer.valueOf(DEFAULT_MAX_POOL_SIZE_CLOUD_SERVICES));
      initMissingSetting(this.misc_settings, KEEP_ALIVE_TIME_CLOUD_SERVICES, Long.valueOf(DEFAULT_KEEP_ALIVE_TIME_CLOUD_SERVICES));
      initMissingSetting(this.misc_settings, CORE_POOL_SIZE_GRAPHQL_CLIENT, Integer.valueOf(DEFAULT_CORE_POOL_SIZE_GRAPHQL_CLIENT));
      initMissingSetting(this.misc_settings, MAX_POOL_SIZE_GRAPHQL_CLIENT, Integer.valueOf(DEFAULT_MAX_POOL_SIZE_GRAPHQL_CLIENT));
      initMissingSetting(this.misc_settings, KEEP_ALIVE_TIME_GRAPHQL_CLIENT, Long.valueOf(DEFAULT_KEEP_ALIVE_TIME_GRAPHQL_CLIENT));
      if (settings.size() > 16)
        this.report_settings = (ConfigMap)settings.elementAt(16);
      else {
        this.report_settings = new ConfigMap();
      }
      initMissingSetting(this.report_settings, "numSimultaneousReports", new Integer(DEFAULT_REPORT_LIMIT));
      if (settings.size() > 17)
        this.requestThrottleSettings = (ConfigMap)settings.elementAt(17);
      else {
        this.requestThrottleSettings = new ConfigMap();
      }
      // startAPIManager stays null when the key is absent, and allowRestDiscovery then keeps its
      // default of false.
      if (settings.size() > 18) {
        this.apiManagerSettings = (ConfigMap)settings.elementAt(18);
        if (this.apiManagerSettings.containsKey(START_API_MANAGER)) {
          this.startAPIManager = (Boolean)this.apiManagerSettings.get(START_API_MANAGER);
        }
        if (this.apiManagerSettings.containsKey(ALLOW_REST_DISCOVERY)) {
          this.allowRestDiscovery = ((Boolean)this.apiManagerSettings.get(ALLOW_REST_DISCOVERY)).booleanValue();
        }
      } else {
        this.apiManagerSettings = new ConfigMap();
      }
      if (settings.size() > 19)
        this.httpPoolingSettings = (ConfigMap)settings.elementAt(19);
      else {
        this.httpPoolingSettings = new ConfigMap();
      }
      // HTTP pooling defaults: usepooling from the coldfusion.http.usepooling system property
      // (false when unset), maxTotal 200, maxPerRoute 20, timeout -1, maxIdleTimeout 30000.
      initMissingSetting(this.httpPoolingSettings, USE_HTTP_POOLING, Boolean.valueOf(DEFAULT_HTTP_POOLING));
      initMissingSetting(this.httpPoolingSettings, MAX_TOTAL_HTTP_CONNECTIONS, Integer.valueOf(200));
      initMissingSetting(this.httpPoolingSettings, MAX_HTTP_CONNECTIONSPER_ROUTE, Integer.valueOf(20));
      initMissingSetting(this.httpPoolingSettings, HTTP_POOL_SOCKET_TIMEOUT, Integer.valueOf(-1));
      initMissingSetting(this.httpPoolingSettings, HTTP_POOL_SOCKET_IDLE_TIMEOUT, Integer.valueOf(30000));
      initMissingSetting(this.misc_settings, "blockedExtForFileUpload", DEFAULT_BLOCKED_EXT_FOR_FILEUPLOAD);
      // When the central config client reports it is available, cache types 2, 0, 3 and 1 are
      // reset. Then the factory is set to the stored server cache type, which getServerCacheType
      // initializes to 0 when it is missing.
      if (CentralConfigClientUtil.isCCSAvailaible()) {
        GenericCacheFactory.resetCache(2);
        GenericCacheFactory.resetCache(0);
        GenericCacheFactory.resetCache(3);
        GenericCacheFactory.resetCache(1);
        GenericCacheFactory.setCacheType(getServerCacheType());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new ServiceException(ex);
    }
    // Custom tag paths are resolved only after the custom tag map is loaded. Their #server.…#
    // expressions need the server scope built in the constructor.
    updateCustomTags();
    // Each map is bound to this service under a name that matches the metadata prefixes in
    // getResourceBundle, such as "locking", "cfx_tags" and "misc". initMap passes the name of the
    // nested entry type ("cfx", "applet", "application").
    this.locking.init(this, "locking");
    this.cfx_tags.init(this, "cfx_tags");
    initMap(this.cfx_tags, "cfx");
    this.custom_tags.init(this, "custom_tags");
    this.corba.init(this, "corba");
    if (this.corba.containsKey("orbs")) {
      ((ConfigMap)this.corba.get("orbs")).init(this, "orbs");
    }
    this.applets.init(this, "applets");
    initMap(this.applets, "applet");
    this.variables.init(this, "variables");
    ((ConfigMap)this.variables.get("application")).init(this, "application");
    ((ConfigMap)this.variables.get("session")).init(this, "session");
    this.mappings.init(this, "mappings");
    this.request_settings.init(this, "request_settings");
    this.errors.init(this, "errors");
    // Handlers are checked after the errors map is bound. A handler with a disallowed extension is
    // logged and replaced by "", which the setters accept.
    if (!isValidFileExtension(getMissingTemplateErrorHandler(), ALLOWED_EXT_FOR_HANDLERS)) {
      CFLogs.SERVER_LOG.error(RB.getString(this, "RuntimeServiceImpl.invalid_missing_template_file_extension"));
      setMissingTemplateErrorHandler("");
    }
    if (!isValidFileExtension(getSiteWideErrorHandler(), ALLOWED_EXT_FOR_HANDLERS)) {
      CFLogs.SERVER_LOG.error(RB.getString(this, "RuntimeServiceImpl.invalid_sitewide_error_file_extension"));
      setSiteWideErrorHandler("");
    }
    if (!isValidFileExtension(getTimeoutErrorHandler(), ALLOWED_EXT_FOR_TIMEOUT_HANDLERS)) {
      CFLogs.SERVER_LOG.error(RB.getString(this, "RuntimeServiceImpl.invalid_queue_timeout_file_extension"));
      setTimeoutErrorHandler("");
    }
    this.applications.init(this, "applications");
    initMap(this.applications, "application");
    this.misc_settings.init(this, "misc");
    // Registering this service as listener on every map, including the nested application and
    // session maps, is done after all the init calls.
    this.locking.setConfigMapListener(this);
    this.cfx_tags.setConfigMapListener(this);
    this.custom_tags.setConfigMapListener(this);
    this.corba.setConfigMapListener(this);
    this.applets.setConfigMapListener(this);
    ((ConfigMap)this.variables.get("session")).setConfigMapListener(this);
    ((ConfigMap)this.variables.get("application")).setConfigMapListener(this);
    this.mappings.setConfigMapListener(this);
    this.errors.setConfigMapListener(this);
    this.applications.setConfigMapListener(this);
    this.request_settings.setConfigMapListener(this);
    this.template_settings.setConfigMapListener(this);
    this.charset_settings.setConfigMapListener(this);
    this.form_settings.setConfigMapListener(this);
    this.CF5Compatibility.setConfigMapListener(this);
    this.misc_settings.setConfigMapListener(this);
    this.report_settings.setConfigMapListener(this);
    this.requestThrottleSettings.setConfigMapListener(this);
    this.apiManagerSettings.setConfigMapListener(this);
    this.httpPoolingSettings.setConfigMapListener(this);
    // The typed fields are refreshed from the now-complete maps, and then the template cache size
    // and the save-class-files flag are pushed to TemplateClassLoader.
    ParseVariableSettings();
    TemplateClassLoader.setCacheSize(getTemplateCacheSize());
    TemplateClassLoader.setSaveClasses(getSaveClassFiles());
    System.setProperty("jasper.reports.compile.xml.validation", "false");
    loadFlashGatewayEJBLookupnames();
  }

  /**
   * Does nothing under command-line compile. Any Throwable from the CORBA service is printed and
   * swallowed, so a failed CORBA setup does not fail startup.
   */
  public void loadCorba()
    throws ServiceException
  {
    try {
      if (!this.isCommandLineCompile) {
        CorbaService corbaService = ServiceFactory.getCorbaService();
        if (corbaService != null) {
          corbaService.initialize(this.corba);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Package-private hook that supplies the main settings Vector to load().
   */
  Vector loadSettings() {
    return (Vector)deserialize(this.file);
  }

  public void store()
    throws ServiceException
  {
    store(null, null, null, true);
  }

  public void store(boolean broadcast)
    throws ServiceException
  {
    store(null, null, null, broadcast);
  }

  public void store(Object key, Object value, Object oldValue)
    throws ServiceException
  {
    store(key, value, oldValue, true);
  }

  /**
   * Rebuilds the persisted Vector in the slot order load() expects and serializes it along with
   * the changed key and values and the broadcast flag. It then re-derives the resolved custom tags
   * and all cached fields from the maps and notifies service listeners.
   */
  public void store(Object key, Object value, Object oldValue, boolean broadcast)
    throws ServiceException
  {
    Vector settings = new Vector();
    settings.addElement(this.whitespace);
    settings.addElement(this.locking);
    settings.addElement(this.cfx_tags);
    settings.addElement(this.custom_tags);
    settings.addElement(this.corba);
    settings.addElement(this.applets);
    settings.addElement(this.variables);
    settings.addElement(this.errors);
    settings.addElement(this.mappings);
    settings.addElement(this.request_settings);
    settings.addElement(this.template_settings);
    settings.addElement(this.charset_settings);
    settings.addElement(this.CF5Compatibility);
    settings.addElement(this.form_settings);
    settings.addElement(this.scriptProtect);
    settings.addElement(this.misc_settings);
    settings.addElement(this.report_settings);
    settings.addElement(this.requestThrottleSettings);
    settings.addElement(this.apiManagerSettings);
    settings.addElement(this.httpPoolingSettings);
    serialize(settings, this.file, broadcast, key, value, oldValue);
    updateCustomTags();
    ParseVariableSettings();
    notifyServiceListeners();
  }

  /**
   * Evaluates every custom tag path expression, such as "#server.coldfusion.rootdir#/CustomTags"
   * with rootdir "/opt/cf", which gives "/opt/cf/CustomTags". A null path stays null. Clearing
   * tagTable makes the next lookup build a CustomTagTable from the new paths.
   */
  private void updateCustomTags() {
    this.resolvedCustomTags = new FastHashtable();
    this.tagTable = null;
    Iterator i = this.custom_tags.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry)i.next();
      String path = (String)entry.getKey();
      String valueExpr = (String)entry.getValue();

      this.resolvedCustomTags.put(path, 
        (valueExpr != null) ? evaluate(valueExpr) : null);
    }
  }
  private CustomTagTable tagTable;
  private Map resolvedCustomTags;
  /**
   * Looks up a custom tag template. With per-application settings and applications enabled, the
   * current application's lookup is tried first. Otherwise, or when that misses, the server table
   * is searched, first by lower-cased name and then, off Windows, by original case. Without
   * trusted cache a miss triggers a rescan into a fresh table, which replaces the cached one only
   * when it finds the template.
   */
  public final File resolveTemplateName(String name, String ext)
  {
    if (this.isPerAppSettingsEnabled) {
      FusionContext ctx = FusionContext.getCurrent();
      if (ctx != null && ctx.hiddenScope != null && isApplicationEnabled()) {
        ApplicationScope appScope = (ApplicationScope)ctx.hiddenScope.get("Application");
        if (appScope != null) {
          File app_f = appScope.resolveTemplateName(name, ext);
          if (app_f != null)
            return app_f;
        }
      }
    }
    if (this.tagTable == null)
    {
      this.tagTable = new CustomTagTable(this.resolvedCustomTags);
    }
    // Dotted names become paths: "my.tags.foo" becomes "/my/tags/foo". A name without a dot is
    // left as given, so "foo" with ".cfm" looks up "foo.cfm".
    if (name.indexOf('.') != -1)
    {
      name = name.replace('.', '/');
      if (name.charAt(0) != '/') {
        name = '/' + name;
      }
    }
    String origName = name;
    name = name.toLowerCase();


    File f = this.tagTable.findTemplate(name + ext);
    if ((f == null) && (!SystemInfo.isWindows())) {
      f = this.tagTable.findTemplate(origName + ext);
    }
    // Under trusted cache the cached table is never rebuilt, so templates added after the table
    // was built are not found until updateCustomTags runs again.
    if ((f == null) && (!isTrustedCache())) {
      CustomTagTable newTable = new CustomTagTable(this.resolvedCustomTags);
      f = newTable.findTemplate(name + ext);
      if ((f == null) && (!SystemInfo.isWindows())) {
        f = newTable.findTemplate(origName + ext);
      }
      if (f != null) {
        this.tagTable = newTable;
      }
    }

    return f;
  }

  /**
   * The application's tag table is asked first when per-application settings are on. The server
   * table, built lazily from resolvedCustomTags, is used when the application has no table or no
   * answer.
   */
  public String getFullTagName(ServletContext servletContext, String canonicalPath) throws IOException
  {
    String fullTagName = null;

    if (this.isPerAppSettingsEnabled) {
      CustomTagTable app_tagTable = null;
      FusionContext ctx = FusionContext.getCurrent();
      if (ctx != null && ctx.hiddenScope != null) {
        ApplicationScope appScope = (ApplicationScope)ctx.hiddenScope.get("Application");
        if (appScope != null) {
          app_tagTable = appScope.getApplicationTagTable();
        }
      }
      if (app_tagTable != null) {
        fullTagName = app_tagTable.getFullTagName(canonicalPath);
      }
    }

    if (fullTagName == null) {
      if (this.tagTable == null)
      {
        this.tagTable = new CustomTagTable(this.resolvedCustomTags);
      }
      fullTagName = this.tagTable.getFullTagName(canonicalPath);
    }

    return fullTagName;
  }

  /**
   * Resolves a template path to a File or null. On case-sensitive systems only the last segment is
   * lower-cased ("/Dir/Page.CFM" becomes "/Dir/page.cfm"), and each step tries the original path
   * before the lower-cased one. Absolute paths go through the servlet real path and then, under
   * command-line compile, the web root and the working directory. Relative paths are joined to the
   * directory of the current page.
   */
  public final File resolveTemplatePath(String relativePath)
  {
    File file;
    if (File.separatorChar == '\\') {
      relativePath = relativePath.replace('\\', '/');
    }

    String origPath = relativePath;


    if (!SystemInfo.isWindows()) {
      int pos = relativePath.lastIndexOf('/');
      if (pos == -1) {
        relativePath = relativePath.toLowerCase();
      }
      else {
        relativePath = relativePath.substring(0, pos + 1) + relativePath.substring(pos + 1).toLowerCase();
      }
    }


    FusionContext context = FusionContext.getCurrent();
    if ((relativePath.length() != 0) && (relativePath.charAt(0) == '/'))
    {
      File canonicalFile = canonicalTemplateFile(context.getRealPath(origPath));
      file = getFile(context, canonicalFile);
      if ((file == null) && (!SystemInfo.isWindows())) {
        canonicalFile = new File(Utils._getCanonicalPath(context.getRealPath(relativePath)));
        file = getFile(context, canonicalFile);
      }
      if ((file == null) && (isCommandLineCompile()))
      {
        canonicalFile = new File(Utils._getCanonicalPath(getWebRoot() + File.separatorChar + relativePath));
        file = getFile(context, canonicalFile);
      }
      if ((file == null) && (isCommandLineCompile()) && (this.workingDir != null))
      {

        canonicalFile = new File(Utils._getCanonicalPath(this.workingDir + File.separatorChar + relativePath));
        file = getFile(context, canonicalFile);
      }

    }
    else
    {
      // Everything up to and including the last separator of the current page path is kept: page
      // "/www/app/index.cfm" with "inc/a.cfm" gives "/www/app/inc/a.cfm".
      String path = context.getPagePath();
      int slash = path.lastIndexOf(File.separatorChar);
      String fullPath = path.substring(0, slash + 1) + relativePath;

      File canonicalFile = new File(Utils._getCanonicalPath(fullPath));
      file = getFile(context, canonicalFile);

      if ((file == null) && (!SystemInfo.isWindows())) {
        fullPath = path.substring(0, slash + 1) + origPath;
        canonicalFile = new File(Utils._getCanonicalPath(fullPath));
        file = getFile(context, canonicalFile);
      }
    }
     return file;
  }

  /**
   * Whether a template counts as found is decided by TemplateClassLoader.findClass. A null class
   * means not found. When that call throws IOException, the method falls back to checking that the
   * path is a regular file. An in-memory (ram://) template counts as found when it is a file.
   */
  private File getFile(FusionContext context, File f)
  {
	if (f instanceof coldfusion.vfs.VFile)
	  return f.isFile() ? f : null;
	try {
	  Class cls = TemplateClassLoader.findClass(context.getServletContext(), f.getPath());
	  if (cls == null)
		return null;
	} catch (IOException e) {
	  if (f.isFile())
		return f;

	  return null;
	}

	return f;
  }

  /** The canonical file of a path; a ram:// path stays an in-memory file with its ram:// path. */
  private static File canonicalTemplateFile(String path) {
    return VFSFileFactory.checkIfVFile(path) ? VFSFileFactory.getFileObject(path) : new File(Utils._getCanonicalPath(path));
  }

  /**
   * Walks a dotted key through nested maps. "server.coldfusion.rootdir" takes "server", then
   * "coldfusion" via Cast._Map, then reads "rootdir". A null intermediate map or any
   * RuntimeException gives null. For a key without a dot the result is String.valueOf of the
   * lookup, so a missing key gives the text "null".
   */
  private String evalDottedVariable(Map scope, String key)
  {
    int dot = key.indexOf('.');
    if (dot == -1) {
      return String.valueOf(scope.get(key));
    }
    try
    {
      scope = (Map)scope.get(key.substring(0, dot));

      for (int dot2 = key.indexOf('.', dot + 1); 
        dot2 != -1; 
        dot2 = key.indexOf('.', dot + 1))
      {
        String stem = key.substring(dot + 1, dot2);
        scope = Cast._Map(scope.get(stem));
        if (scope == null) return null;
        dot = dot2;
      }

      return String.valueOf(scope.get(key.substring(dot + 1)));
    }
    catch (RuntimeException ex) {
    }
    return null;
  }

  private ProtectedScope serverScope;
  private Map evaluateScope;
  /**
   * Replaces each #name# with its value from a scope holding only "server". A name that cannot be
   * resolved is kept with its hash marks. A lone '#' copies the rest of the string unchanged:
   * "a#b" stays "a#b". The lookup scope is created on the first call.
   */
  public String evaluate(String s)
  {
    if (this.evaluateScope == null) {
      this.evaluateScope = new FastHashtable();
      this.evaluateScope.put("server", this.serverScope);
    }

    StringBuffer out = new StringBuffer(2 * s.length());

    int i = 0;
    int j;
    int len = s.length();
    do
      if ((j = s.indexOf('#', i)) == -1) {
        out.append(s.substring(i, len));
        i = len;
      }
      else
      {
        if (j > i) {
          out.append(s.substring(i, j));
        }
        if ((i = s.indexOf('#', j + 1)) == -1)
          out.append(s.substring(j, i = len));
        else {
          String name = s.substring(j + 1, i);
          // Trimming applies only to the lookup. An unresolved name is written back untrimmed.
          String value = evalDottedVariable(this.evaluateScope, name.trim());
          if (value != null)
            out.append(value);
          else {
            out.append('#').append(name).append('#');
          }
        }
        i++;
      }
    while (i < len);

    return out.toString();
  }

  /**
   * When a SecurityManager is installed the check runs in a privileged block, so the callers' own
   * permissions do not limit the existence check.
   */
  private boolean checkFileExists(final String filePath) {
    if (System.getSecurityManager() == null)
       return _checkFileExists(filePath);
    else
    {
       return AccessController.doPrivileged(
       new PrivilegedAction<Boolean>() {
           public Boolean run() {
             return Boolean.valueOf(_checkFileExists(filePath));
           }
        }
       ).booleanValue();
    }
  }

  private boolean _checkFileExists(final String filePath) {
    // A null path counts as missing. Other paths are resolved through VFSFileFactory before
    // exists() is asked.
    if ((filePath != null) && (VFSFileFactory.getFileObject(filePath).exists()))
        return true;
    else
        return false;
  }

  /**
   * Reads the application's settings map from ApplicationScopeTracker by the context's application
   * name. Only a Struct under "mappings" is returned; anything else gives null.
   */
  private Struct getMappingsFromAppScope(FusionContext ctx) {
    ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(ctx.getApplicationName());
    Map appSpecificSettings;
    Struct app_mappings = null;
    if (appScope != null) {
      appScope.getApplicationSettingsMap();
      appSpecificSettings = appScope.getApplicationSettingsMap();
      if (appSpecificSettings != null) {
        Object o = appSpecificSettings.get("mappings");
        if ((o instanceof Struct)) {
          app_mappings = (Struct)o;
        }
      }
    }
    return app_mappings;
  }

  /**
   * Maps a URI to a real path. The order is per-application mappings (from the AppHelper, else
   * from the application scope), then server mappings, then resolved custom tag directories, then
   * the servlet's own real path. A path that exists stops the search. The first non-null candidate
   * is remembered as the fallback answer when nothing exists. With resolveUsingRealPath false the
   * servlet step is skipped, and the custom tag mapping is taken unchecked if nothing earlier
   * produced a candidate.
   */
  public String getRealPath(ServletContext application, String uripath, boolean resolveUsingRealPath) {
    ApplicationScope appScope = null;
    Struct app_mappings = null;

    if (this.isPerAppSettingsEnabled) {
      FusionContext ctx = FusionContext.getCurrent();
      if ((ctx != null) && (isApplicationEnabled())) {
        appScope = ApplicationScopeTracker.getApplicationScope(ctx.getApplicationName());
        AppHelper appHelper = ctx.getAppHelper();
        if (appHelper != null) {
          app_mappings = appHelper.getApplicationMappings();
          if ((app_mappings == null) || (app_mappings.size() == 0)) {
            app_mappings = getMappingsFromAppScope(ctx);
          }
        }
        else {
          app_mappings = getMappingsFromAppScope(ctx);
        }
      }
    }


    String path = null;
    if (app_mappings != null) {
      path = mapVirtualToReal(uripath, app_mappings);
    }
    boolean mappedFileExists = false;
    String mappedFilePath = null;
    // Example: "/lib/util.cfm" with the mapping "/lib" to "/srv/lib" gives "/srv/lib/util.cfm".
    // When that file is missing it is kept as the fallback while the later sources are tried.
    if (path != null && checkFileExists(path)) {
      mappedFileExists = true;
    }

    mappedFilePath = path;

    if ((path == null) || (!mappedFileExists)) {
      path = mapVirtualToReal(uripath, this.mappings);
      if ((path != null) && (checkFileExists(path))) {
        mappedFileExists = true;
        mappedFilePath = path;
      } else if (mappedFilePath == null) {
        mappedFilePath = path;
      }
    }
    Map app_resolvedCustomTags;
    if ((this.isPerAppSettingsEnabled) && 
      ((path == null) | (!mappedFileExists)) && (appScope != null))
    {
      app_resolvedCustomTags = appScope.getAppResolvedCustomTags();
      if (app_resolvedCustomTags != null) {
        path = mapVirtualToReal(uripath, app_resolvedCustomTags);
        if ((path != null) && (checkFileExists(path))) {
          mappedFileExists = true;
          mappedFilePath = path;
        } else if (mappedFilePath == null) {
          mappedFilePath = path;
        }
      }
    }

    if ((path == null) | (!mappedFileExists)) {
      path = mapVirtualToReal(uripath, this.resolvedCustomTags);
      if ((mappedFilePath == null) && (!resolveUsingRealPath)) {
        mappedFilePath = path;
      }
      else if ((path != null) && (checkFileExists(path))) {
        mappedFileExists = true;
        mappedFilePath = path;
      } else if (mappedFilePath == null) {
        mappedFilePath = path;
      }
    }

    if (!resolveUsingRealPath) {
      return mappedFilePath;
    }
    // The servlet container's real path is used only when no mapping produced an existing file. It
    // replaces the fallback only when that file exists or no fallback was set.
    if ((path == null) | (!mappedFileExists))
    {
      uripath = Utils.normalizeSeparator(uripath);
      path = application.getRealPath(uripath);
      if (mappedFilePath == null) {
        mappedFilePath = path;
      }
      else if ((path != null) && (checkFileExists(path))) {
        mappedFileExists = true;
        mappedFilePath = path;
      }
    }

    return mappedFilePath;
  }
  public String getRealPath(ServletContext application, String uripath) {
    return getRealPath(application, uripath, true);
  }

  /**
   * Longest-prefix mapping: trailing segments are stripped until a key matches, then the stripped
   * tail is appended. "/a/b/c.cfm" with "/a" mapped to "/real/a" gives "/real/a/b/c.cfm". "/x.cfm"
   * falls back to the "/" mapping. A path without a leading slash, or one with no matching key and
   * no "/" mapping, gives null. The result is canonicalized.
   */
  private String mapVirtualToReal(String virtual, Map mappings)
  {
    String real;
    String v = virtual;
    real = (String)mappings.get(virtual);
    while (real == null) {
      int slash = v.lastIndexOf('/');
      if (slash == -1)
        return null;
      if (slash != 0) {
        v = v.substring(0, slash);
        real = (String)mappings.get(v);
      } else {
        real = (String)mappings.get("/");
        v = "";
      }
      if (real != null) {
        real = real + virtual.substring(slash);
      }
    }

    real = canonicalTemplateFile(real).getPath();
    return real;
  }

  private String appServer = "Tomcat";
  private int maxOutputBufferSize;
  /**
   * Read permission for everything under WEB-INF/classes, built by
   * setupServiceTagAttributesSubScope and returned by getWebInfClassesReadPermission.
   */
  private FilePermission webInfClassesReadPermission;

  public void setAppServer(String app) {
    this.appServer = app;
  }

  public String getAppServer() {
    return this.appServer;
  }

  public Scope getServerScope()
  {
    return this.serverScope;
  }

  /**
   * Builds the server scope. The "os" child holds every os.* system property without its prefix,
   * so "os.name" becomes "name". The "coldfusion" child holds the product, version, update level,
   * license edition, expiration, root directory, app server and install kit. A "system" child with
   * all properties and environment variables is added only when the fiddle service is disabled.
   */
  private void setupServerScope(String rootDir)
  {
    this.serverScope = new ProtectedScope();
    this.serverScope.setScopeType(8);

    ProtectedScope os = new ProtectedScope();
    os.putReadOnly("additionalinformation", "");
    os.putReadOnly("buildnumber", "");
    for (Enumeration e = System.getProperties().keys(); e.hasMoreElements(); ) {
      String name = (String)e.nextElement();
      if (name.toLowerCase().startsWith("os."))
        os.putReadOnly(name.substring(3), System.getProperty(name));
    }
    try
    {
      String osName = (String)os.get("name");
      if (SystemInfo.isMac()) {
        os.putReadOnly("additionalinformation", osName);
      }
      // On systems other than Windows and Mac the name is replaced by "UNIX" and the real name
      // moves to additionalinformation. On a Mac the name is kept and also copied there.
      if ((!SystemInfo.isWindows()) && (!SystemInfo.isMac())) {
        os.putReadOnly("name", "UNIX");
        os.putReadOnly("additionalinformation", osName);
      }
    } catch (RuntimeException ex) {
      ex.printStackTrace();
    }
    this.serverScope.putReadOnly("os", os);


    LicenseService ls = ServiceFactory.getLicenseService();
    final ProtectedScope coldfusionScope = new ProtectedScope();
    // The supported locale list is filled on a separate thread, so supportedlocales may be absent
    // for a short time after construction.
    new Thread()
    {
      public void run() {
        coldfusionScope.putReadOnly("supportedlocales", CFLocaleMgr.getMgr().getLocaleList());
      }
    }
    .start();

    coldfusionScope.putReadOnly("productname", Version.getProductName());
    coldfusionScope.putReadOnly("productversion", Version.getVersionString(rootDir));
    coldfusionScope.putReadOnly("updatelevel", Version.getUpdateLevel(rootDir));
    // License edition and expiration are added with put rather than putReadOnly, and only when a
    // license service exists.
    if (ls != null) {
      coldfusionScope.put("productlevel", ls.getEdition());
      coldfusionScope.put("expiration", ls.getExpirationDate());
    }
    coldfusionScope.putReadOnly("rootdir", neoRoot);
    coldfusionScope.putReadOnly("appserver", getAppServer());
    this.serverScope.put("coldfusion", coldfusionScope);

    String libdir = neoRoot + File.separator + "lib" + File.separator;
    String osName = (String)os.get("name");
    String osaddinfo = (String)os.get("additionalinformation");
    File file;
    String CFXNeolibName;
    // The native library file name depends on the platform: a Mac, HP-UX, ppc Linux and other Unix
    // systems each use their own file, Windows uses the DLL. Its absence in lib marks the install
    // as the pure Java kit, and the install kit label is chosen from that result and the OS name.
    if (!SystemInfo.isWindows()) {
      String arch = System.getProperty("os.arch");
      if (SystemInfo.isMac())
        CFXNeolibName = "libCFXNeo.jnilib";
      else if (osaddinfo.indexOf("HP-UX") != -1)
        CFXNeolibName = "libCFXNeo.sl";
      else if ((arch.indexOf("ppc") != -1) && (SystemInfo.isLinux()))
        CFXNeolibName = "libCFXNeo_ppclinux64.so";
      else
        CFXNeolibName = "libCFXNeo.so";
    }
    else {
      CFXNeolibName = "CFXNeo.dll";


    }


    file = new File(libdir + CFXNeolibName);
    this.isPureJavaKit = (!file.exists());
    if (this.isPureJavaKit)
      coldfusionScope.putReadOnly("InstallKit", "Pure Java");
    else if (osName.indexOf("Windows") == -1)
      coldfusionScope.putReadOnly("InstallKit", "Native UNIX");
    else {
      coldfusionScope.putReadOnly("InstallKit", "Native Windows");
    }

    if (!ServiceFactory.isFiddleServiceEnabled()) {
      ProtectedScope systemScope = new ProtectedScope();
      ProtectedScope properties = new ProtectedScope();
      for (Enumeration propertyNames = System.getProperties().keys(); propertyNames.hasMoreElements(); ) {
        String name = (String)propertyNames.nextElement();
        properties.putReadOnly(name, System.getProperty(name));
      }
      systemScope.putReadOnly("properties", properties);
      ProtectedScope environment = new ProtectedScope();
      for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
        environment.putReadOnly(entry.getKey(), entry.getValue());
      }
      systemScope.putReadOnly("environment", environment);
      this.serverScope.putReadOnly("system", systemScope);
    }
  }

  /**
   * Tags whose attribute names are published under serviceTagAttributes. The names are used as
   * given in the XPath match.
   */
  private static final String[] cfcTags = { "collection", "dbinfo", "feed", "ftp", 
    "http", "imap", "index", "ldap", "mail", "pdf", "pop", "query", "Search", 
    "storedproc" };
  private List<String> ejbNames = Collections.emptyList();
  /**
   * Static, so the first instance that sets it defines the path that isWebInfPath checks for all
   * instances.
   */
  private static String webInfPath;

  /**
   * Reads the tag library descriptor under WEB-INF/cftags/META-INF and publishes, for each service
   * tag, a comma-separated, case-insensitively sorted and de-duplicated list of its attribute
   * names, under coldfusion.serviceTagAttributes. The DTD is resolved from WEB-INF through
   * WebEntityResolver. Parse or XPath errors are logged. The WEB-INF/classes read permission is
   * built whether or not the descriptor exists.
   */
  public void setupServiceTagAttributesSubScope(String webInfPath) {
    if (this.serverScope.get("coldfusion.serviceTagAttributes") != null) {
      return;
    }
    // The path is normalized to end with a separator, so "…/WEB-INF" and "…/WEB-INF/" give the
    // same derived paths.
    if (!webInfPath.endsWith(File.separator)) {
      webInfPath = webInfPath.concat(File.separator);
    }
    RuntimeServiceImpl.webInfPath = webInfPath;
    String cftldPath = webInfPath + "cftags" + File.separator + "META-INF" + File.separator + "taglib.cftld";
    File cftldFile = new File(cftldPath);
    if (cftldFile.exists()) {
      try {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Properties p = new Properties();
        p.setProperty("-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN", webInfPath.concat("web-jsptaglibrary_1_1.dtd"));
        p.setProperty("web-jsptaglibrary_1_1.dtd", webInfPath.concat("web-jsptaglibrary_1_1.dtd"));
        docBuilder.setEntityResolver(new WebEntityResolver(p));
        Document document = docBuilder.parse(cftldFile);
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();
        ProtectedScope coldFusion = (ProtectedScope)this.serverScope.get("coldfusion");

        ProtectedScope serviceTagAttributesScope = new ProtectedScope();
        for (String tagName : cfcTags) {
          // Selects the text of every attribute name under the tag with that name. The result list
          // key gets a "cf" prefix, so "http" is stored under "cfhttp".
          XPathExpression xPathExpression = xPath.compile("/taglib/tag[name='" + tagName + "']/attribute/name/text()");
          Object result = xPathExpression.evaluate(document, XPathConstants.NODESET);
          NodeList nodes = (NodeList)result;
          Set<String> attrNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
          for (int i = 0; i < nodes.getLength(); i++) {
            attrNames.add(nodes.item(i).getNodeValue());
          }
          serviceTagAttributesScope.putReadOnly("cf" + tagName, Utils.join(",", attrNames));
        }
        if (!serviceTagAttributesScope.isEmpty()) {
          coldFusion.putReadOnly("serviceTagAttributes", serviceTagAttributesScope);
        }
      } catch (Exception e) {
        CFLogs.SERVER_LOG.error(e);
      }
    }
    // FilePermission's trailing "-" covers every file and directory below classes, recursively.
    this.webInfClassesReadPermission = new FilePermission(webInfPath + "classes" + File.separator + "-", "read");
  }

  /**
   * False until a WEB-INF path has been set. On Windows the stored path is upper-cased before the
   * prefix test, so only an upper-cased page path can match there.
   */
  public static boolean isWebInfPath(String pagepath) {
    return (webInfPath != null) && (pagepath.startsWith(SystemInfo.isWindows() ? webInfPath.toUpperCase() : webInfPath));
  }

  public boolean isPureJavaKit() {
    return this.isPureJavaKit;
  }

  public float getPostSizeLimit() {
    return this.postSizeLimit;
  }

  /**
   * Updates the field and the map entry. The value is persisted only by a later store().
   */
  public void setPostSizeLimit(float maxPostSize) {
    postSizeLimit = maxPostSize;
    request_settings.put("postSizeLimit", Float.valueOf(maxPostSize));
  }

  public int getPostParametersLimit() {
    return this.postParametersLimit;
  }

  /**
   * Re-derives every typed field from the maps; load() and every store() call it. Keys that load()
   * does not default must already be in the file, such as timeoutRequestTimeLimit,
   * trustedCacheEnabled, enableInternalQueryCache and templateCacheSize. A missing key or a wrong
   * type there throws.
   */
  void ParseVariableSettings() {
    ConfigMap scopeSettingsMap = (ConfigMap)getVariables();

    ConfigMap appSettingsMap = (ConfigMap)scopeSettingsMap.get("application");
    appSettingsMap.init(this, "application");

    // Timeouts are stored as "d,h,m,s". "1,2,30,0" gives 86400 + 7200 + 1800 = 95400 seconds.
    // Fewer than four tokens throws NoSuchElementException, and a non-numeric token throws
    // NumberFormatException.
    String timeout = (String)appSettingsMap.get("timeout");
    StringTokenizer t = new StringTokenizer(timeout, ",");

    int day = Integer.parseInt(t.nextToken());
    int hours = Integer.parseInt(t.nextToken());
    int mins = Integer.parseInt(t.nextToken());
    int secs = Integer.parseInt(t.nextToken());

    this.appTimeout = (day * 86400 + hours * 60 * 60 + mins * 60 + secs);

    timeout = (String)appSettingsMap.get("maximum_timeout");
    t = new StringTokenizer(timeout, ",");
    day = Integer.parseInt(t.nextToken());
    hours = Integer.parseInt(t.nextToken());
    mins = Integer.parseInt(t.nextToken());
    secs = Integer.parseInt(t.nextToken());
    this.appMaxTimeout = (day * 86400 + hours * 60 * 60 + mins * 60 + secs);

    ConfigMap sessionSettingsMap = (ConfigMap)scopeSettingsMap.get("session");
    sessionSettingsMap.init(this, "session");
    timeout = (String)sessionSettingsMap.get("timeout");
    t = new StringTokenizer(timeout, ",");

    day = Integer.parseInt(t.nextToken());
    hours = Integer.parseInt(t.nextToken());
    mins = Integer.parseInt(t.nextToken());
    secs = Integer.parseInt(t.nextToken());

    this.sessionTimeout = (day * 86400 + hours * 60 * 60 + mins * 60 + secs);
    timeout = (String)sessionSettingsMap.get("maximum_timeout");
    t = new StringTokenizer(timeout, ",");
    day = Integer.parseInt(t.nextToken());
    hours = Integer.parseInt(t.nextToken());
    mins = Integer.parseInt(t.nextToken());
    secs = Integer.parseInt(t.nextToken());
    this.sessionMaxTimeout = (day * 86400 + hours * 60 * 60 + mins * 60 + secs);

    this.isAppEnabled = ((Boolean)appSettingsMap.get("enable"));
    this.isSessionEnabled = ((Boolean)sessionSettingsMap.get("enable"));
    this.useJ2eeSession = ((Boolean)sessionSettingsMap.get("usej2eesession"));
    this.sessionStorage = ((String)this.misc_settings.get("sessionStorage"));
    this.sessionStorageHost = ((String)this.misc_settings.get("sessionStorageHost"));
    if (this.misc_settings.get("sessionStoragePort") != null) {
      this.sessionStoragePort = ((Number)this.misc_settings.get("sessionStoragePort")).intValue();
    }
    if (this.misc_settings.get("sessionStorageTimeout") != null) {
      this.sessionStorageTimeout = ((Number)this.misc_settings.get("sessionStorageTimeout")).intValue();
    }
    this.redisCacheStorageHost = ((String)this.template_settings.get("redisCacheStorageHost"));
    if (this.template_settings.get("redisCacheStoragePort") != null) {
      this.redisCacheStoragePort = ((Number)this.template_settings.get("redisCacheStoragePort")).intValue();
    }
    if (this.template_settings.get("redisCacheStorageIsSSL") != null) {
        this.redisCacheStorageIsSSL = ((Boolean) this.template_settings.get("redisCacheStorageIsSSL")).booleanValue();
    }
    if (this.template_settings.get("sessionStorageCluster") != null) {
      this.sessionStorageCluster = ((Boolean)this.template_settings.get("sessionStorageCluster")).booleanValue();
    }

    this.requestTimeoutLimit = ((Number)this.request_settings.get("timeoutRequestTimeLimit")).longValue();
    this.timeoutRequestsEnabled = ((Boolean)this.request_settings.get("timeoutRequests")).booleanValue();
    this.slowRequestTimeLimit = ((Number)this.request_settings.get("slowRequestTimeLimit")).longValue();
    this.logSlowRequestsEnabled = ((Boolean)this.request_settings.get("logSlowRequests")).booleanValue();
    Number maxPostSize = (Number)this.request_settings.get("postSizeLimit");
    // A missing post size limit falls back to 500 and is written back, so the map always holds the
    // key afterwards. The post parameter limit does the same with 100.
    maxPostSize = maxPostSize == null ? new Float(500.0F) : maxPostSize;
    this.postSizeLimit = maxPostSize.floatValue();
    this.request_settings.put("postSizeLimit", maxPostSize);
    Number maxPostCount = (Number)this.request_settings.get("postParametersLimit");
    maxPostCount = maxPostCount == null ? new Integer(100) : maxPostCount;
    this.postParametersLimit = maxPostCount.intValue();
    this.request_settings.put("postParametersLimit", maxPostCount);

    this.trustedCacheEnabled = ((Boolean)this.template_settings.get("trustedCacheEnabled")).booleanValue();
    Object cacheEnabled = this.template_settings.get("inRequestTemplateCacheEnabled");
    if (cacheEnabled != null)
      this.inRequestTemplateCacheEnabled = ((Boolean)cacheEnabled).booleanValue();
    this.componentCacheEnabled = ((Boolean)this.template_settings.get("componentCacheEnabled")).booleanValue();
    this.internalCacheForQueryEnabled = ((Boolean)this.template_settings.get("enableInternalQueryCache")).booleanValue();
    // These assignments go to static fields through this, so the last instance to parse sets the
    // charsets and long-integer format for all callers of the static getters.
    this.defaultCharset = ((String)this.charset_settings.get("defaultCharset"));
    this.defaultMailCharset = ((String)this.charset_settings.get("defaultMailCharset"));
    this.defaultLongIntegerFormat = ((Boolean)this.CF5Compatibility.get("longIntegerFormat")).booleanValue();
    this.CFFormScriptSrc = ((String)this.form_settings.get("CFFormScriptSrc"));
    this.loadRSLLibraries = ((Boolean)this.form_settings.get("loadRSLLibraries"));
    this.CFFormCodeBaseUrl = ((String)this.form_settings.get("CFFormCodeBaseUrl"));

    this.isFileLockEnabled = ((Boolean)this.misc_settings.get("fileLockEnabled")).booleanValue();
    this.cfthread_pool = ((Number)this.misc_settings.get("cfthreadpool")).intValue();
    this.cfcTypeCheckEnabled = ((Boolean)this.misc_settings.get("cfcTypeCheckEnabled")).booleanValue();
    this.imageExpiryTime = ((Number)this.misc_settings.get("imageExpiryTime")).intValue();
    this.isPerAppSettingsEnabled = ((Boolean)this.misc_settings.get("isPerAppSettingsEnabled")).booleanValue();
    this.cFaaSGeneratedFilesExpiryTime = ((Number)this.misc_settings.get("cFaaSGeneratedFilesExpiryTime")).longValue();
    this.disableServiceFactory = ((Boolean)this.misc_settings.get("disableServiceFactory")).booleanValue();
    this.allowExtraAttributesInAttrColl = ((Boolean)this.misc_settings.get("allowExtraAttributesInAttrColl")).booleanValue();
    this.enableServerCFC = ((Boolean)this.misc_settings.get("enableServerCFC")).booleanValue();
    this.googleMapKey = ((String)this.misc_settings.get("googleMapKey"));
    this.mobileKey = ((String)this.misc_settings.get("mobileKey"));
    this.serverMobileContext = ((String)this.misc_settings.get("serverMobileContext"));
    this.isServerMobileEnabled = ((Boolean)this.misc_settings.get("isServerMobileEnabled")).booleanValue();
    // The search condition is stored as a string and parsed here. A non-numeric value throws
    // NumberFormatException.
    this.applicationCFCSearchCondition = Integer.parseInt((String)this.misc_settings.get("applicationCFCSearchLimit"));
    this.disableUnnamedAppScopeDump = ((Boolean)this.misc_settings.get("dumpunnamedappscope")).booleanValue();
    this.allowAppVarInContext = ((Boolean)this.misc_settings.get("allowappvarincontext")).booleanValue();
    this.compileExtForInclude = ((String)this.misc_settings.get("compileextforinclude"));
    this.blockedExtForFileUpload = ((String)this.misc_settings.get("blockedExtForFileUpload"));

    this.isSecureJSON = ((Boolean)this.misc_settings.get("secureJSON")).booleanValue();
    this.preserveCaseForSerialize = ((Boolean)this.misc_settings.get("preserveCaseForSerialize")).booleanValue();
    this.secureJSONPrefix = ((String)this.misc_settings.get("secureJSONPrefix"));
    this.enableInMemoryFileSystem = ((Boolean)this.misc_settings.get("enableInMemoryFileSystem")).booleanValue();

    this.inMemoryFileSystemLimit = ((Number)this.misc_settings.get("inMemoryFileSystemLimit")).intValue();
    this.inMemoryFileSystemAppLimit = ((Number)this.misc_settings.get("inMemoryFileSystemAppLimit")).intValue();
    this.maxOutputBufferSize = ((Number)this.misc_settings.get("maxOutputBufferSize")).intValue();
    this.httpOnlySessionCookie = ((Boolean)this.misc_settings.get("httpOnlySessionCookie")).booleanValue();
    this.secureSessionCookie = ((Boolean)this.misc_settings.get("secureSessionCookie")).booleanValue();
    this.sessionCookieTimeout = ((Number)this.misc_settings.get("sessionCookieTimeout")).intValue();
    this.sessionCookieDomain = ((String)this.misc_settings.get("sessionCookieDomain"));
    this.internalCookiesDisableUpdate = ((Boolean)this.misc_settings.get("internalCookiesDisableUpdate")).booleanValue();
    this.sessionCookieSamesite = ((String)this.misc_settings.get("sessionCookieSamesite"));

    this.maxUnzipRatio = ((Number)this.misc_settings.get("maxUnzip")).intValue();
    this.serverCFC = ((String)this.misc_settings.get("serverCFC"));
    this.ORMSearchIndexDirectory = ((String)this.misc_settings.get("ORMSearchIndexDirectory"));
    LicenseService licenseService = ServiceFactory.getLicenseService();
    // Without a license service, or with a non-standard license, the configured report limit
    // applies. A standard license always forces one simultaneous report.
    if ((licenseService == null) || (!licenseService.isStandard()))
      this.numSimultaneousReports = ((Number)this.report_settings.get("numSimultaneousReports")).intValue();
    else {
      this.numSimultaneousReports = 1;
    }
    // Auto-unboxing: null values would throw here. load() fills both keys beforehand.
    this.enableNullSupport = ((Boolean)this.misc_settings.get("enableNullSupport"));
    this.useJavaAsRegexEngine = ((Boolean)this.misc_settings.get("useJavaAsRegexEngine"));
    this.corePoolSize = ((Number)this.misc_settings.get("corePoolSize")).intValue();
    this.maxPoolSize = ((Number)this.misc_settings.get("maxPoolSize")).intValue();
    this.keepAliveTime = ((Number)this.misc_settings.get("keepAliveTime")).longValue();
    // The cloud-services and GraphQL pools are refreshed from misc_settings on every parse.
    configuration.setCorePoolSize(((Number)this.misc_settings.get("corePoolSizeCloudServices")).intValue());
    configuration.setMaxPoolSize(((Number)this.misc_settings.get("maxPoolSizeCloudServices")).intValue());
    configuration.setKeepAliveTime(((Number)this.misc_settings.get("keepAliveTimeCloudServices")).longValue());
    gqlThreadPoolConfig.setCorePoolSize(((Number)this.misc_settings.get(CORE_POOL_SIZE_GRAPHQL_CLIENT)).intValue());
    gqlThreadPoolConfig.setMaxPoolSize(((Number)this.misc_settings.get(MAX_POOL_SIZE_GRAPHQL_CLIENT)).intValue());
    gqlThreadPoolConfig.setKeepAliveTime(((Number)this.misc_settings.get(KEEP_ALIVE_TIME_GRAPHQL_CLIENT)).longValue());
  }

  public long getApplicationTimeout()
  {
    return this.appTimeout;
  }

  public long getApplicationMaxTimeout() {
    return this.appMaxTimeout;
  }

  public boolean isApplicationEnabled() {
    return this.isAppEnabled.booleanValue();
  }

  public long getSessionTimeout() {
    return this.sessionTimeout;
  }

  public long getSessionMaxTimeout() {
    return this.sessionMaxTimeout;
  }

  /**
   * Sessions count as disabled when the storage is named exactly "redis" and no session storage
   * service can be obtained, even if the enable flag is true.
   */
  public boolean isSessionEnabled() {
    if (!this.isSessionEnabled.booleanValue()) return false;
    if ((getSessionStorage().equals("redis")) &&
      (ServiceFactory.getSessionStorageService(true) == null)) {
      return false;
    }

    return true;
  }

  public boolean useJ2eeSession() {
    return this.useJ2eeSession.booleanValue();
  }

  public boolean isPerAppSettingsEnabled() {
    return this.isPerAppSettingsEnabled;
  }

  /**
   * Like the other simple setters below, this changes the field and the map entry only. Persisting
   * needs a later store().
   */
  public void setIsPerAppSettingsEnabled(boolean b) {
    this.isPerAppSettingsEnabled = b;
    this.misc_settings.put("isPerAppSettingsEnabled", Boolean.valueOf(b));
  }

  public long getCFaaSGeneratedFilesExpiryTime() {
    return this.cFaaSGeneratedFilesExpiryTime;
  }

  public void setCFaaSGeneratedFilesExpiryTime(long time) {
    this.cFaaSGeneratedFilesExpiryTime = time;
    this.misc_settings.put("cFaaSGeneratedFilesExpiryTime", Long.valueOf(time));
  }

  public boolean isAllowExtraAttributesInAttrColl() {
    return this.allowExtraAttributesInAttrColl;
  }

  public void setAllowExtraAttributesInAttrColl(boolean b) {
    this.allowExtraAttributesInAttrColl = b;
    this.misc_settings.put("allowExtraAttributesInAttrColl", Boolean.valueOf(b));
  }

  public boolean isDisableUnnamedApplication() {
    return this.disableUnnamedAppScopeDump;
  }

  /**
   * The flag is stored under the map key "dumpunnamedappscope", which ParseVariableSettings reads
   * back into disableUnnamedAppScopeDump.
   */
  public void setDisableUnnamedApplicationCreation(boolean disable) {
    this.disableUnnamedAppScopeDump = disable;
    this.misc_settings.put("dumpunnamedappscope", Boolean.valueOf(this.disableUnnamedAppScopeDump));
  }

  public void setAllowAppVarInServContext(boolean disable) {
    this.allowAppVarInContext = disable;
    this.misc_settings.put("allowappvarincontext", Boolean.valueOf(this.allowAppVarInContext));
  }

  public boolean isAllowAppVarInServContext() {
    return this.allowAppVarInContext;
  }

  public String getCompileExtForInclude() {
    return this.compileExtForInclude;
  }

  /**
   * The extension list is upper-cased and then passed through Utils.removeDuplicates with ",", so
   * "cfm,txt" becomes "CFM,TXT" before de-duplication.
   */
  public void setCompileExtForInclude(String compileExtForInclude) {
    this.compileExtForInclude = Utils.removeDuplicates(compileExtForInclude.toUpperCase(), ",");
    this.misc_settings.put("compileextforinclude", this.compileExtForInclude);
  }

  public String getBlockedExtForFileUpload() {
    return this.blockedExtForFileUpload;
  }

  public void setBlockedExtForFileUpload(String blockedExtForFileUpload) {
    this.blockedExtForFileUpload = Utils.removeDuplicates(blockedExtForFileUpload.toUpperCase(), ",");
    this.misc_settings.put("blockedExtForFileUpload", this.blockedExtForFileUpload);
  }

  /**
   * Restores the built-in blocked list, DEFAULT_BLOCKED_EXT_FOR_FILEUPLOAD, both in the field and
   * in the map.
   */
  public void resetBlockedExtForFileUpload() {
    this.blockedExtForFileUpload = DEFAULT_BLOCKED_EXT_FOR_FILEUPLOAD;
    this.misc_settings.put("blockedExtForFileUpload", this.blockedExtForFileUpload);
  }

  public boolean isServerCFCEnabled()
  {
    return this.enableServerCFC;
  }

  public void enableServerCFC(boolean b) {
    this.enableServerCFC = b;
    this.misc_settings.put("enableServerCFC", Boolean.valueOf(b));
  }

  /**
   * The condition is stored as a string, so 2 becomes "2", matching how ParseVariableSettings
   * parses it back.
   */
  public void setApplicationCFCSearchCondition(int condition) {
    this.applicationCFCSearchCondition = condition;
    this.misc_settings.put("applicationCFCSearchLimit", condition + "");
  }

  public int getApplicationCFCSearchCondition() {
    return this.applicationCFCSearchCondition;
  }

  public String getGoogleMapKey() {
    return this.googleMapKey;
  }

  public String getMobileKey() {
    return this.mobileKey;
  }

  /**
   * A non-empty key is first checked by ESAPIUtils under the rule "GOOGLEMAPAPI" with a
   * 300-character limit. Null and empty keys are stored as given.
   */
  public void setGoogleMapKey(String key) {
    if ((key != null) && (key.length() > 0)) {
      key = ESAPIUtils.getValidateInput(key, "GOOGLEMAPAPI", 300);
    }
    this.googleMapKey = key;
    this.misc_settings.put("googleMapKey", key);
  }

  /**
   * A null or empty key is replaced by a random UUID string. Any other value is stored as given.
   */
  public void setMobileKey(String key) {
    UUID uuid = UUID.randomUUID();
    String randomUUIDString = uuid.toString();
    if ((key != null) && (key.length() > 0)) {
      randomUUIDString = key;
    }
    this.mobileKey = randomUUIDString;
    this.misc_settings.put("mobileKey", randomUUIDString);
  }

  public void enableServerMobile(boolean enable) {
    MobileServlet.enableServerMobile(enable);
    this.isServerMobileEnabled = enable;
    this.misc_settings.put("isServerMobileEnabled", Boolean.valueOf(enable));
  }

  /**
   * MobileServlet is the source of truth. When it disagrees with the cached flag, the field and
   * the map are updated before returning.
   */
  public boolean isServerMobileEnabled() {
    boolean b = MobileServlet.isServerMobileEnabled();
    if (b != this.isServerMobileEnabled) {
      this.isServerMobileEnabled = b;
      this.misc_settings.put("isServerMobileEnabled", Boolean.valueOf(b));
    }
    return this.isServerMobileEnabled;
  }

  /**
   * The new context is also pushed to the central config service. A push failure is only logged,
   * and the local change stays.
   */
  public void setServerMobileContext(String context) {
    MobileServlet.setMobileRestMapping(context);
    this.serverMobileContext = context;
    this.misc_settings.put("serverMobileContext", context);
    try {
      CentralConfigClientUtil.pushActionToCCS("setmobilecontext", context);
    } catch (Exception e) {
      CFLogs.SERVER_LOG.error(e);
    }
  }

  public boolean isCORSEnabled() {
    return MobileServlet.isCORSEnabled();
  }

  public void enableCORS(boolean enable) {
    MobileServlet.enableCORS(enable);
    try {
      CentralConfigClientUtil.pushActionToCCS("enablecors", enable + "");
    } catch (Exception e) {
      CFLogs.SERVER_LOG.error(e);
    }
  }

  /**
   * Re-syncs from MobileServlet on every call, like isServerMobileEnabled. The field must be
   * non-null, which load() ensures.
   */
  public String getServerMobileContext() {
    String ctx = MobileServlet.getMobileRestMapping();
    if (!this.serverMobileContext.equals(ctx)) {
      this.serverMobileContext = ctx;
      this.misc_settings.put("serverMobileContext", ctx);
    }
    return this.serverMobileContext;
  }

  /**
   * Builds, once, the metadata that describes each settings map. For a map name, ".keys" lists its
   * keys and ".formats" lists formatter classes in the same order. ".value" names the entry type
   * of a map of maps, so "applets" holds "applet" entries. The map names match the names passed to
   * ConfigMap.init in load().
   */
  public Map getResourceBundle() {
    if (rb == null) {
      rb = new HashMap();

      rb.put("applications.keys", "");
      rb.put("applications.types", "");
      rb.put("applications.formats", "coldfusion.server.MapFormatter");
      rb.put("applications.value", "application");



      rb.put("application.keys", "rootdir,description,display");
      rb.put("application.types", "");
      rb.put("application.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");



      rb.put("errors.keys", "missing_template,site_wide,EnableHTTPStatus,queue_timeout");
      rb.put("errors.types", "");
      rb.put("errors.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");



      rb.put("mappings.keys", "");
      rb.put("mappings.types", "");
      rb.put("mappings.formats", "coldfusion.server.StringFormatter");



      rb.put("locking.keys", "single_threaded,server_variables,application_variables,session_variables");
      rb.put("locking.types", "");
      rb.put("locking.formats", "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter");



      rb.put("cfx_tags.keys", "");
      rb.put("cfx_tags.types", "");
      rb.put("cfx_tags.formats", "coldfusion.server.MapFormatter");
      rb.put("cfx_tags.value", "");



      rb.put("cfx.keys", "name,type,library,procedure,cache,description,classname");
      rb.put("cfx.types", "");
      rb.put("cfx.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");



      rb.put("custom_tags.keys", "");
      rb.put("custom_tags.types", "");
      rb.put("custom_tags.formats", "coldfusion.server.StringFormatter");



      rb.put("corba.keys", "orbs,logging,useorb");
      rb.put("corba.types", "");
      rb.put("corba.formats", "coldfusion.server.MapFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter");



      rb.put("orbs.keys", "");
      rb.put("orbs.types", "");
      rb.put("orbs.formats", "coldfusion.server.MapFormatter");
      rb.put("orbs.value", "orb");



      rb.put("orb.keys", "name,path,options");
      rb.put("orb.types", "");
      rb.put("orb.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");



      rb.put("applets.keys", "");
      rb.put("applets.types", "");
      rb.put("applets.formats", "coldfusion.server.MapFormatter");
      rb.put("applets.value", "applet");



      rb.put("applet.keys", "name,code,codebase,archive,method,height,width,vspace,hspace,align,message,parameters");
      rb.put("applet.types", "");
      rb.put("applet.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.MapFormatter");



      rb.put("parameters.keys", "");
      rb.put("parameters.types", "");
      rb.put("parameters.formats", "coldfusion.server.MapFormatter");
      rb.put("parameters.value", "");



      rb.put("client_stores.keys", "");
      rb.put("client_stores.types", "");
      rb.put("client_stores.formats", "coldfusion.server.MapFormatter");
      rb.put("client_stores.value", "client_store");



      rb.put("client_store.keys", "name,type,purge,description,timeout,disable_globals");
      rb.put("client_store.types", "");
      rb.put("client_store.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter");



      rb.put("variables.keys", "application,session");
      rb.put("variables.types", "");
      rb.put("variables.formats", "coldfusion.server.MapFormatter,coldfusion.server.MapFormatter");



      rb.put("application.keys", "enable,timeout,maximum_timeout");
      rb.put("application.types", "");
      rb.put("application.formats", "coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");



      rb.put("session.keys", "enable,timeout,maximum_timeout,usej2eesession");
      rb.put("session.types", "");
      rb.put("session.formats", "coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter");



      rb.put("request_settings.keys", "logSlowRequests,slowRequestTimeLimit,timeoutRequests,timeoutRequestTimeLimit,postSizeLimit,requestLimit,flashRemotingLimit,webserviceLimit,CFCLimit,queueTimeout,cacheWebServerPath,postParametersLimit");
      rb.put("request_settings.types", "");
      rb.put("request_settings.formats", "coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter");



      rb.put("charset.keys", "defaultMailCharset,defaultCharset");
      rb.put("charset.types", "");
      rb.put("charset.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");



      rb.put("CF5Compatibility.keys", "longIntegerFormat");
      rb.put("CF5Compatibility.types", "");
      rb.put("CF5Compatibility.formats", "coldfusion.server.NumberFormatter");



      rb.put("form.keys", "CFFormScriptSrc,loadRSLLibraries,CFFormCodeBaseUrl");
      rb.put("form.types", "");
      rb.put("form.formats", "coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter");



      rb.put("misc.keys", "enableMeasureFeatures,enableFlexDataServices,enableFlashRemoting,flexAssemblerIPList,enableRmiSSL,RmiSSLKeystore,RmiSSLKeystorePassword,DataServiceId,cfthreadpool,fileLockEnabled,isPerAppSettingsEnabled," +
        "disableServiceFactory,cfcTypeCheckEnabled," +
        "imageExpiryTime,secureJSON,secureJSONPrefix,enableInMemoryFileSystem,serverCFC,allowExtraAttributesInAttrColl,enableServerCFC,googleMapKey,applicationCFCSearchLimit,inMemoryFileSystemLimit,inMemoryFileSystemAppLimit,CFaaSGeneratedFilesExpiryTime,ORMSearchIndexDirectory,httpOnlySessionCookie,secureSessionCookie,sessionCookieTimeout,sessionCookieDomain," + "internalCookiesDisableUpdate,sessionCookieSamesite,maxUnzip,dumpunnamedappscope,maxOutputBufferSize,allowappvarincontext,preserveCaseForSerialize,compileextforinclude,sessionStorage,sessionStorageHost,sessionStoragePort,sessionStoragePassword,redisCacheStorageHost,redisCacheStoragePort,redisCacheStoragePassword,enableNullSupport,corePoolSize,maxPoolSize,keepAliveTime,useJavaAsRegexEngine,maxThreadCountForParallelCalls,mobilekey" + ",sessionStorageTimeout,isServerMobileEnabled,serverMobileContext,blockedExtForFileUpload" + ",maxPoolSizeCloudServices,corePoolSizeCloudServices,keepAliveTimeCloudServices,redisCacheStorageIsSSL");

      rb.put("misc.types", "");
      rb.put("misc.formats", "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter");



      rb.put("report.keys", "numSimultaneousReports");
      rb.put("report.types", "");
      rb.put("report.formats", "coldfusion.server.NumberFormatter");
    }
    return rb;
  }

  public final long getSlowRequestLimit()
  {
    return this.slowRequestTimeLimit;
  }

  public final boolean logSlowRequests() {
    return this.logSlowRequestsEnabled;
  }

  public final long getRequestTimeoutLimit() {
    return this.requestTimeoutLimit;
  }

  public final boolean timeoutRequests() {
    return this.timeoutRequestsEnabled;
  }

  public final float getMaxPostSize() {
    return this.postSizeLimit;
  }

  public final int getMaxPostParametersCount() {
    return this.postParametersLimit;
  }

  public boolean isCFCTypeCheckEnabled() {
    return this.cfcTypeCheckEnabled;
  }

  public void setCFCTypeCheckEnabled(boolean enable) {
    this.cfcTypeCheckEnabled = enable;
    this.misc_settings.put("cfcTypeCheckEnabled", Boolean.valueOf(this.cfcTypeCheckEnabled));
  }

  public int getCFImageExpiryTime() {
    return this.imageExpiryTime;
  }

  public void setCFImageExpiryTime(int second) {
    this.imageExpiryTime = second;
    this.misc_settings.put("imageExpiryTime", new Integer(second));
  }

  /**
   * When trusted cache is on, resolveTemplateName never rescans custom tag directories after a
   * miss.
   */
  public final boolean isTrustedCache() {
    return this.trustedCacheEnabled;
  }

  public void setTrustedCache(boolean b) {
    this.template_settings.put("trustedCacheEnabled", Boolean.valueOf(b));
    this.trustedCacheEnabled = b;
  }

  public boolean isInRequestTemplateCacheEnabled() {
    return this.inRequestTemplateCacheEnabled;
  }

  public void setInRequestTemplateCacheEnabled(boolean b)
  {
    this.template_settings.put("inRequestTemplateCacheEnabled", Boolean.valueOf(b));
    this.inRequestTemplateCacheEnabled = b;
  }
  public final boolean isComponentCache() {
    return this.componentCacheEnabled;
  }

  public void setComponentCache(boolean b)
  {
    this.template_settings.put("componentCacheEnabled", Boolean.valueOf(b));
    this.componentCacheEnabled = b;
  }

  public boolean isInternalCacheForQueryEnabled()
  {
    return this.internalCacheForQueryEnabled;
  }

  public void setInternalCacheForQueryEnabled(boolean enableInternalCacheForQuery)
  {
    this.template_settings.put("enableInternalQueryCache", Boolean.valueOf(enableInternalCacheForQuery));
    this.internalCacheForQueryEnabled = enableInternalCacheForQuery;
  }

  public void clearTrustedCache()
  {
    clearTrustedCache(true);
  }

  /**
   * authenticateAdmin is called first. Then every cached template class is dropped and the _cfjs
   * folder under the temp cache's CFFileServlet directory is deleted, ignoring any error. With
   * broadcast, a "cleartrustedcache" action is pushed through CentralConfigClientUtil; a push
   * failure is logged.
   */
  public void clearTrustedCache(boolean broadcast) {
    ServiceFactory.getSecurityService().authenticateAdmin();
    TemplateClassLoader.clearClassCache();
    try {
      File tempDir = new File(getTempCacheDirectory(), "CFFileServlet/_cfjs");
      if (tempDir.exists()) {
        FileUtils.deleteDirectory(tempDir.getAbsolutePath(), true);
      }
    }
    catch(Exception x) {
    }
    if (broadcast)
      try {
        CentralConfigClientUtil.pushActionToCCS("cleartrustedcache", "");
      } catch (Exception e) {
        CFLogs.SERVER_LOG.error(e);
      }
  }

  public void clearComponentCache()
  {
    clearComponentCache(true);
  }

  /**
   * Requires admin authentication. It clears the component proxy cache and the template cache
   * monitor's component data, then optionally pushes "clearcomponentcache" as in
   * clearTrustedCache.
   */
  public void clearComponentCache(boolean broadcast)
  {
    ServiceFactory.getSecurityService().authenticateAdmin();

    TemplateProxyFactory.clearComponentCache();
    TemplateCacheMonitor.clearComponentCache();
    if (broadcast)
      try {
        CentralConfigClientUtil.pushActionToCCS("clearcomponentcache", "");
      } catch (Exception e) {
        CFLogs.SERVER_LOG.error(e);
      }
  }

  /**
   * Removes every file under the folder from the template class cache, recursing into subfolders.
   * A path that cannot be listed returns without pushing anything. Recursion uses the one-argument
   * overload, so every subfolder also pushes its own "clearfoldercache" action.
   */
  public void clearTemplateFolderFromCache(String folderpath, boolean broadcast)
  {
    File folder = VFSFileFactory.getFileObject(folderpath);
    File[] files = folder.listFiles();
    if (null == files)
    {
      return;
    }
    for (File f : files) {
      if (f.isDirectory()) {
        clearTemplateFolderFromCache(f.getAbsolutePath());
      } else {
        clearTemplateFileFromCache(f.getAbsolutePath());
      }
    }
    if (broadcast)
      try {
        CentralConfigClientUtil.pushActionToCCS("clearfoldercache", folderpath);
      } catch (Exception e) {
        CFLogs.SERVER_LOG.error(e);
      }
  }

  public void clearTemplateFolderFromCache(String folderpath) {
    clearTemplateFolderFromCache(folderpath, true);
  }

  /**
   * Requires admin authentication. The list is split on commas and each path is trimmed, so
   * "a.cfm, b.cfm" clears "a.cfm" and "b.cfm".
   */
  public void clearTemplateListFromCache(String fullPathList)
  {
    ServiceFactory.getSecurityService().authenticateAdmin();

    StringTokenizer tokens = new StringTokenizer(
      fullPathList, ",");
    while (tokens.hasMoreTokens()) {
      String filePath = tokens.nextToken().trim();
      clearTemplateFileFromCache(filePath);
    }
  }

  /**
   * The cache key is the canonical path. When canonicalization throws IOException, the absolute
   * path is used instead.
   */
  private void clearTemplateFileFromCache(String filePath) {
    File f = VFSFileFactory.getFileObject(filePath);
    try {
      TemplateClassLoader.removeClassCache(f.getCanonicalPath());
    }
    catch (IOException ioe) {
      TemplateClassLoader.removeClassCache(f.getAbsolutePath());
    }
  }

  public int getTemplateCacheSize()
  {
    return ((Number)this.template_settings.get("templateCacheSize")).intValue();
  }

  /**
   * The size is recorded in template_settings and applied to TemplateClassLoader at once.
   */
  public void setTemplateCacheSize(int i)
  {
    this.template_settings.put("templateCacheSize", new Integer(i));
    TemplateClassLoader.setCacheSize(i);
  }

  /**
   * Does nothing when the type is unchanged. Otherwise the factory switches, the type is recorded,
   * and every application's default query cache plus AppHelper's are reset.
   */
  public void setServerCacheType(int i)
  {
    int cType = getServerCacheType();
    if (i == cType)
      return;
    GenericCacheFactory.setCacheType(i);
    this.template_settings.put("serverCacheType", Integer.valueOf(i));
    resetQueryCaches();
  }
  public Map getCachingEngines() throws IOException {
    return CacheTagHelper.getCachingEngines();
  }

  private void resetQueryCaches() {
    Enumeration appKeys = ApplicationScopeTracker.getApplicationKeys();
    while (appKeys.hasMoreElements()) {
      String appkey = (String)appKeys.nextElement();
      ApplicationScope scope = ApplicationScopeTracker.getApplicationScope(appkey);
      scope.resetDefaultQueryCache();
    }
    AppHelper.resetDefaultQueryCache();
  }

  public String getJCSClusterDsnName()
  {
    return (String)this.template_settings.get("JCSClusterDsnName");
  }

  /**
   * Records the DSN and then lets CacheTagHelper configure it. Exceptions from that call propagate
   * after the map is already updated.
   */
  public void setJCSClusterDsnName(String dsn, boolean createTables)
    throws Exception
  {
    this.template_settings.put("JCSClusterDsnName", dsn);
    CacheTagHelper.setJCSClusterDsnName(dsn, createTables);
  }

  /**
   * Rejected with ServiceException while the cluster flag is set. When enabled, the session
   * storage host, port and password are copied from the redis cache settings. The cache password
   * is decrypted with the seed, and setSessionStoragePassword encrypts it again. Disabling only
   * records the flag.
   */
  public void setReuseRedisCachingForSessionStorage(boolean use)
    throws ServiceException
  {
    if ((use) && (getSessionStorageIsCluster())) {
      throw new ServiceException(RB.getString(RuntimeServiceImpl.class, "RuntimeServiceImpl.SessionStorageClusterNotSupported"));
    }

    this.template_settings.put("reuseRedisCachingForSessionStorage", Boolean.valueOf(use));
    if (use) {
      setSessionStorageHost(getRedisCacheStorageHost());
      setSessionStoragePort(getRedisCacheStoragePort());
      String password = getRedisCacheStoragePassword();
      if ((password != null) && (password.length() > 0)) {
        password = PasswordUtils.decryptPassword(getRedisCacheStoragePassword(), this.seed);
      }
      setSessionStoragePassword(password);
    }
  }

  public void setSessionStorageSSLEnabled(boolean ssl) throws ServiceException {
    this.template_settings.put("sslSessionStorage", Boolean.valueOf(ssl));
  }

  public void setCFLoginUseSessionStorageRedis(boolean b) {
    this.template_settings.put("CFLoginUseSessionStorageRedis", Boolean.valueOf(b));
  }

  /**
   * These getters return false when the key has never been set and otherwise convert the stored
   * value with Cast._boolean.
   */
  public boolean getCFLoginUseSessionStorageRedis()
  {
    if (null == this.template_settings.get("CFLoginUseSessionStorageRedis")) {
      return false;
    }
    return Cast._boolean(this.template_settings.get("CFLoginUseSessionStorageRedis"));
  }

  public boolean getSessionStorageSSLEnabled() {
    if (null == this.template_settings.get("sslSessionStorage")) {
      return false;
    }
    return Cast._boolean(this.template_settings.get("sslSessionStorage"));
  }

  public boolean getReuseRedisCachingForSessionStorage() {
    if (null == this.template_settings.get("reuseRedisCachingForSessionStorage")) {
      return false;
    }
    return Cast._boolean(this.template_settings.get("reuseRedisCachingForSessionStorage"));
  }

  public String getMemcachedServer()
  {
    String server = (String)this.template_settings.get("MemcachedServer");
    if (null == server)
    {
      server = "";
    }
    return server;
  }

  public Struct getCacheServerSettings(String engine)
  {
    return CacheTagHelper.getCacheServerSettings(engine);
  }

  /**
   * Does nothing for an unchanged server string. Otherwise it records the server, resets all
   * default query caches, and resets cache type 3.
   */
  public void setMemcachedServer(String server)
    throws Exception
  {
    if (server.equals(getMemcachedServer())) {
      return;
    }

    this.template_settings.put("MemcachedServer", server);
    resetQueryCaches();
    GenericCacheFactory.resetCache(3);
  }

  /**
   * Memcached settings are written both to template_settings and to CacheTagHelper, but the
   * getters read only from CacheTagHelper. A missing idle or life value defaults to 86400 seconds,
   * and a missing object count to 10000. The JCS and redis setters below update only
   * CacheTagHelper.
   */
  public void setMemcachedServerMaxIdle(long time) throws Exception
  {
    this.template_settings.put("memcachedTimeToIdleSeconds", Long.valueOf(time));
    CacheTagHelper.setServerSetting("timeToIdleSeconds", "memcached", time);
  }

  public long getMemcachedServerMaxIdle() throws Exception
  {
    if (CacheTagHelper.getServerSetting("timeToIdleSeconds", "memcached") == null) {
      return 86400L;
    }
    return Long.valueOf(CacheTagHelper.getServerSetting("timeToIdleSeconds", "memcached")).longValue();
  }

  public long getMemcachedServerMaxLife()
    throws Exception
  {
    if (CacheTagHelper.getServerSetting("timeToLiveSeconds", "memcached") == null) {
      return 86400L;
    }
    return Long.valueOf(CacheTagHelper.getServerSetting("timeToLiveSeconds", "memcached")).longValue();
  }

  public void setMemcachedServerMaxLife(long time) throws Exception
  {
    this.template_settings.put("memcachedTimeToLiveSeconds", Long.valueOf(time));
    CacheTagHelper.setServerSetting("timeToLiveSeconds", "memcached", time);
  }

  public String getMemcachedServerEternal() throws Exception
  {
    if (null == CacheTagHelper.getServerSetting("eternal", "memcached"))
    {
      return "";
    }
    return CacheTagHelper.getServerSetting("eternal", "memcached");
  }

  /**
   * The input is normalized through Cast._boolean to the text "true" or "false" before it is
   * stored.
   */
  public void setMemcachedServerEternal(String eternal) throws Exception {
    eternal = Cast._boolean(eternal) + "";
    this.template_settings.put("memcachedEternal", eternal);
    CacheTagHelper.setServerSetting("eternal", "memcached", eternal);
  }

  public String getRedisServerEternal() throws Exception
  {
    if (null == CacheTagHelper.getServerSetting("eternal", "redis"))
    {
      return "";
    }
    return CacheTagHelper.getServerSetting("eternal", "redis");
  }

  public void setRedisServerEternal(String eternal) throws Exception {
    eternal = Cast._boolean(eternal) + "";
    CacheTagHelper.setServerSetting("eternal", "redis", eternal);
  }

  public long getMemcachedServerMaxObjects() throws Exception
  {
    if (CacheTagHelper.getServerSetting("maxElementsInMemory", "memcached") == null) {
      return 10000L;
    }

    return Long.valueOf(CacheTagHelper.getServerSetting("maxElementsInMemory", "memcached")).longValue();
  }

  public void setMemcachedServerMaxObjects(long time) throws Exception
  {
    this.template_settings.put("memcachedMaxElementsInMemory", Long.valueOf(time));
    CacheTagHelper.setServerSetting("maxElementsInMemory", "memcached", time);
  }

  public void setJCSServerMaxIdle(long time) throws Exception
  {
    CacheTagHelper.setServerSetting("timeToIdleSeconds", "jcs", time);
  }

  public long getJCSServerMaxIdle() throws Exception
  {
    if (CacheTagHelper.getServerSetting("timeToIdleSeconds", "jcs") == null) {
      return 86400L;
    }

    return Long.valueOf(CacheTagHelper.getServerSetting("timeToIdleSeconds", "jcs")).longValue();
  }

  public long getJCSServerMaxLife()
    throws Exception
  {
    if (CacheTagHelper.getServerSetting("timeToLiveSeconds", "jcs") == null) {
      return 86400L;
    }

    return Long.valueOf(CacheTagHelper.getServerSetting("timeToLiveSeconds", "jcs")).longValue();
  }

  public void setJCSServerMaxLife(long time) throws Exception {
    CacheTagHelper.setServerSetting("timeToLiveSeconds", "jcs", time);
  }

  public String getJCSServerEternal() throws Exception
  {
    if (null == CacheTagHelper.getServerSetting("eternal", "jcs"))
    {
      return "";
    }
    return CacheTagHelper.getServerSetting("eternal", "jcs");
  }

  public void setJCSServerEternal(String eternal)
    throws Exception
  {
    eternal = Cast._boolean(eternal) + "";
    CacheTagHelper.setServerSetting("eternal", "jcs", eternal);
  }

  public long getJCSServerMaxObjects() throws Exception
  {
    if (CacheTagHelper.getServerSetting("maxElementsInMemory", "jcs") == null) {
      return 10000L;
    }

    return Long.valueOf(CacheTagHelper.getServerSetting("maxElementsInMemory", "jcs")).longValue();
  }

  public void setJCSServerMaxObjects(long time) throws Exception
  {
    CacheTagHelper.setServerSetting("maxElementsInMemory", "jcs", time);
  }

  public void setredisServerMaxIdle(long time) throws Exception
  {
    CacheTagHelper.setServerSetting("timeToIdleSeconds", "redis", time);
  }

  public long getredisServerMaxIdle() throws Exception
  {
    if (CacheTagHelper.getServerSetting("timeToIdleSeconds", "redis") == null) {
      return 86400L;
    }

    return Long.valueOf(CacheTagHelper.getServerSetting("timeToIdleSeconds", "redis")).longValue();
  }

  public long getredisServerMaxLife()
    throws Exception
  {
    if (CacheTagHelper.getServerSetting("timeToLiveSeconds", "redis") == null) {
      return 86400L;
    }

    return Long.valueOf(CacheTagHelper.getServerSetting("timeToLiveSeconds", "redis")).longValue();
  }

  public void setredisServerMaxLife(long time) throws Exception {
    CacheTagHelper.setServerSetting("timeToLiveSeconds", "redis", time);
  }

  public long getredisServerMaxObjects() throws Exception
  {
    if (CacheTagHelper.getServerSetting("maxElementsInMemory", "redis") == null) {
      return 10000L;
    }

    return Long.valueOf(CacheTagHelper.getServerSetting("maxElementsInMemory", "redis")).longValue();
  }

  public void setredisServerMaxObjects(long time) throws Exception
  {
    CacheTagHelper.setServerSetting("maxElementsInMemory", "redis", time);
  }

  public String verifyMemcachedConnection(String server)
  {
    return CacheTagHelper.verifyMemcachedConnection(server);
  }

  public boolean isJCSClusterTablesCreated() {
    return CacheTagHelper.isJCSClusterTablesCreated();
  }

  /**
   * Reading has a side effect: when no type is stored, 0 is written to the map and applied to the
   * factory before 0 is returned.
   */
  public int getServerCacheType()
  {
    Object value = this.template_settings.get("serverCacheType");
    if (null == value)
    {
      this.template_settings.put("serverCacheType", Integer.valueOf(0));
      GenericCacheFactory.setCacheType(0);
      return 0;
    }
    return ((Number)this.template_settings.get("serverCacheType")).intValue();
  }

  public int getNumberSimultaneousRequests() {
    return getQueueLimit("request"); }

  public void setNumberSimultaneousRequests(int numRequests) {
    setQueueLimit("request", numRequests);
  }

  public final int getNumberSimultaneousReports() {
    return this.numSimultaneousReports;
  }

  /**
   * Ignored under a standard license, which keeps the single-report limit set by
   * ParseVariableSettings.
   */
  public final void setNumberSimultaneousReports(int i)
  {
    if (!ServiceFactory.getLicenseService().isStandard()) {
      this.numSimultaneousReports = i;
      this.report_settings.put("numSimultaneousReports", new Integer(this.numSimultaneousReports));
    }
  }

  public void setSaveClassFiles(boolean b)
  {
    this.template_settings.put("saveClassFiles", Boolean.valueOf(b));
    TemplateClassLoader.setSaveClasses(b);
  }

  /**
   * Any value that is not a Boolean, including a missing one, counts as true.
   */
  public boolean getSaveClassFiles()
  {
    Object b = this.template_settings.get("saveClassFiles");
    if ((b instanceof Boolean)) {
      return ((Boolean)b).booleanValue();
    }
    return true;
  }

  /**
   * Only the map is updated. getCFThreadPoolSize keeps returning the old size until
   * ParseVariableSettings runs on the next store().
   */
  public void setCFThreadPoolSize(int size) {
    this.misc_settings.put("cfthreadpool", new Integer(size));
  }

  public int getCFThreadPoolSize() {
    return this.cfthread_pool;
  }

  /**
   * A limit of zero or less throws IllegalArgumentException carrying the number. Without a
   * standard license, the queue name (case-insensitive) selects the request_settings key and,
   * except for flashremoting, the servlet helper is updated at once; an unknown name throws. Under
   * a standard license only "request" is handled, through setActiveHandlers, which in this class
   * throws UnsupportedOperationException.
   */
  public void setQueueLimit(String queue, int limit)
  {
    if (limit <= 0) {
      throw new IllegalArgumentException(Integer.toString(limit));
    }
    if (!ServiceFactory.getLicenseService().isStandard()) {
      if ("request".equalsIgnoreCase(queue)) {
        this.request_settings.put("requestLimit", new Integer(limit));
        CfmServletInnerHelper.setRequestLimit(limit);
      } else if ("flashremoting".equalsIgnoreCase(queue)) {
        this.request_settings.put("flashRemotingLimit", new Integer(limit));
      } else if ("webservice".equalsIgnoreCase(queue)) {
        this.request_settings.put("webserviceLimit", new Integer(limit));
        CFCServletInnerHelper.setWebServiceRequestLimit(limit);
      } else if ("cfc".equalsIgnoreCase(queue)) {
        this.request_settings.put("CFCLimit", new Integer(limit));
        CFCServletInnerHelper.setCFCRequestLimit(limit);
      } else {
        throw new IllegalArgumentException(queue);
      }
    }
    else if ("request".equalsIgnoreCase(queue)) {
      setActiveHandlers(limit);
    }
  }

  /**
   * Without a standard license the stored limits are returned, with 8, 5, 5 and 5 as fallbacks.
   * Under a standard license the value comes from getActiveHandlers, and a request limit of 0 is
   * replaced by 150 and written back.
   */
  public int getQueueLimit(String queue)
  {
    if (!ServiceFactory.getLicenseService().isStandard()) {
      if ("request".equalsIgnoreCase(queue))
        return getRequestSetting("requestLimit", 8);
      if ("flashremoting".equalsIgnoreCase(queue))
        return getRequestSetting("flashRemotingLimit", 5);
      if ("webservice".equalsIgnoreCase(queue))
        return getRequestSetting("webserviceLimit", 5);
      if ("cfc".equalsIgnoreCase(queue)) {
        return getRequestSetting("CFCLimit", 5);
      }
      throw new IllegalArgumentException(queue);
    }

    int c = getActiveHandlers();
    if (("request".equalsIgnoreCase(queue)) && (0 == c)) {
      c = 150;
      setActiveHandlers(c);
    }

    return c;
  }

  public long getQueueTimeout()
  {
    return getRequestSetting("queueTimeout", 60);
  }

  public int getActiveHandlers() {
    throw new UnsupportedOperationException("getActiveHandlers");
  }

  public void setActiveHandlers(int maxRequests) {
    throw new UnsupportedOperationException("setActiveHandlers");
  }

  public int getMaxQueued() {
    throw new UnsupportedOperationException("getMaxQueued");
  }

  public void setMaxQueued(int maxRequests) {
    throw new UnsupportedOperationException("setMaxQueued");
  }

  public int getMinRequests() {
    throw new UnsupportedOperationException("getMinRequests");
  }

  public void setMinRequests(int minRequests) {
    throw new UnsupportedOperationException("setMinRequests");
  }

  public boolean isCachePaths()
  {
    return ((Boolean)this.request_settings.get("cacheWebServerPath")).booleanValue();
  }

  /**
   * The system property and the map are updated together. Turning caching off also empties
   * RealPathCache, so stale mappings are not served later.
   */
  public void setCachePaths(boolean isCachedPath)
  {
    Boolean value = Boolean.valueOf(isCachedPath);
    System.setProperty("cache.webserver.paths", value.toString());
    this.request_settings.put("cacheWebServerPath", value);
    if (!isCachedPath)
      RealPathCache.clearAll();
  }

  public static String getDefaultMailCharset()
  {
    return defaultMailCharset;
  }

  public void setDefaultMailCharset(String charset)
  {
    defaultMailCharset = charset;
    this.charset_settings.put("defaultMailCharset", charset);
  }

  public static String getDefaultCharset()
  {
    return defaultCharset;
  }

  public void setDefaultCharset(String charset)
  {
    defaultCharset = charset;
    this.charset_settings.put("defaultCharset", charset);
  }

  public static boolean getDefaultLongIntegerFormat()
  {
    return defaultLongIntegerFormat;
  }

  public void setDefaultLongIntegerFormat(boolean defaultIntegerFormat)
  {
    defaultLongIntegerFormat = defaultIntegerFormat;
    this.CF5Compatibility.put("longIntegerFormat", defaultIntegerFormat ? Boolean.TRUE : Boolean.FALSE);
  }

  public String getCFFormScriptSrc() {
    return this.CFFormScriptSrc;
  }

  public String getCFFormCodeBaseUrl() {
    return this.CFFormCodeBaseUrl;
  }

  public Boolean getLoadRSLLibraries() {
    return this.loadRSLLibraries;
  }

  /**
   * A non-empty source is validated by ESAPIUtils under "CFFORMSCRIPTSRC" with a 1000-character
   * limit. A trailing slash is ensured, so "/cf_scripts/scripts" is stored as
   * "/cf_scripts/scripts/"; an empty or null source is stored as it is.
   */
  public void setCFFormScriptSrc(String CFFormScriptSrc) {
    if ((CFFormScriptSrc != null) && (CFFormScriptSrc.length() > 0)) {
      CFFormScriptSrc = ESAPIUtils.getValidateInput(CFFormScriptSrc, "CFFORMSCRIPTSRC", 1000);
    }

    if ((CFFormScriptSrc != null) && (CFFormScriptSrc.length() > 0) && (CFFormScriptSrc.charAt(CFFormScriptSrc.length() - 1) != '/')) {
      CFFormScriptSrc = CFFormScriptSrc + '/';
    }
    this.CFFormScriptSrc = CFFormScriptSrc;
    this.form_settings.put("CFFormScriptSrc", this.CFFormScriptSrc, false);
  }

  public void setCFFormCodeBaseUrl(String CFFormCodeBaseUrl) {
    this.CFFormCodeBaseUrl = CFFormCodeBaseUrl;
    this.form_settings.put("CFFormCodeBaseUrl", this.CFFormCodeBaseUrl);
  }



  public void setLoadRSLLibraries(Boolean b) {
    this.loadRSLLibraries = b;
    this.form_settings.put("loadRSLLibraries", this.loadRSLLibraries);
  }

  /**
   * The new service is enabled or disabled immediately to match the stored enableFlexDataServices
   * flag.
   */
  public void setFlexAssemblerService(FlexAssemblerService s) throws ServiceException {
    this.flexAssemblerService = s;
    this.flexAssemblerService.setEnable(isEnabledFlexDataServices());
  }

  public FlexAssemblerService getFlexAssemblerService() {
    return this.flexAssemblerService;
  }

  /**
   * Without an assembler service the call returns and the flag is not recorded. A failure from the
   * service is wrapped in ServiceException before the map is changed.
   */
  public void setEnableFlexDataServices(boolean bEnable) throws ServiceException {
    if (this.flexAssemblerService == null)
    {
      return;
    }
    try
    {
      this.flexAssemblerService.setEnable(bEnable);
      this.misc_settings.put("enableFlexDataServices", bEnable ? Boolean.TRUE : Boolean.FALSE);
    } catch (Exception e) {
      throw new ServiceException(e);
    }
  }

  public boolean isEnabledFlexDataServices() {
    return ((Boolean)this.misc_settings.get("enableFlexDataServices")).booleanValue();
  }

  /**
   * The map is updated only after the service accepts the list. Any Throwable becomes a
   * RuntimeException with the original text.
   */
  public void setFlexAssemblerIPList(String list)
  {
    if (this.flexAssemblerService == null)
    {
      return;
    }
    try
    {
      this.flexAssemblerService.setIP(list);
    }
    catch (Throwable e) {
      throw new RuntimeException("Error setting Flex integration IP list: " + e.toString());
    }

    this.misc_settings.put("flexAssemblerIPList", list);
  }

  public String getFlexAssemblerIPList() {
    return (String)this.misc_settings.get("flexAssemblerIPList");
  }

  public boolean isEnabledFlashRemoting() {
    return ((Boolean)this.misc_settings.get("enableFlashRemoting")).booleanValue();
  }

  public void setEnableFlashRemoting(boolean bEnable)
  {
    this.misc_settings.put("enableFlashRemoting", bEnable ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Only non-empty String notifications from PasswordUtils are used. The first seed is just
   * recorded. Each later one is stored before re-encryption, so reEncryptPassword compares the old
   * seed with the new one.
   */
  public void update(Observable o, Object arg)
  {
    String oldSeed = this.seed;
    if (((o instanceof PasswordUtils)) && 
      (arg != null) && ((arg instanceof String))) {
      String seedVal = (String)arg;
      if ((seedVal != null) && (seedVal.length() > 0)) {
        this.seed = seedVal;
        if (oldSeed == null) {
          return;
        }
        reEncryptPassword(oldSeed);
      }
    }
  }

  /**
   * A seed that differs from the old one only in letter case counts as unchanged. Otherwise, after
   * admin authentication, the RMI keystore password and the session storage password are
   * re-encrypted in misc_settings, and the redis cache password in template_settings.
   */
  private void reEncryptPassword(String oldSeed)
  {
    if (oldSeed.equalsIgnoreCase(this.seed)) {
      return;
    }
    SecurityService security = ServiceFactory.getSecurityService();
    security.authenticateAdmin();
    _reEncryptPassword((String)this.misc_settings.get("RmiSSLKeystorePassword"), oldSeed, 
      "RmiSSLKeystorePassword");
    _reEncryptPassword(getSessionStoragePassword(), oldSeed, "sessionStoragePassword");
    _reEncryptPassword(getRedisCacheStoragePassword(), oldSeed, "redisCacheStoragePassword");
  }

  /**
   * Empty and null passwords are skipped. The update holds the misc_settings lock, and a failure
   * is logged while the old ciphertext is kept.
   */
  private void _reEncryptPassword(String oldPassword, String oldSeed, String key) {
    if ((oldPassword != null) && (oldPassword.length() > 0)) {
      synchronized (this.misc_settings) {
        try {
          String newPassword = 
            PasswordUtils.reEncryptWithNewSeed(oldPassword, 
            oldSeed, this.seed);
          (this.misc_settings.containsKey(key) ? this.misc_settings : this.template_settings).put(key, newPassword);
        } catch (Exception e) {
          CFLogs.SERVER_LOG.error(e);
        }
      }
    }
  }

  /**
   * For source versions that PasswordUtils.isAESS rejects, the supplied old seed is replaced by
   * OLDSEEDVAL. The re-encrypted result is always written to RmiSSLKeystorePassword. A null
   * password does nothing after authentication.
   */
  public void reEncryptPasswordForMigration(String password, String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion)
  {
    SecurityService security = ServiceFactory.getSecurityService();
    security.authenticateAdmin();
    if (!PasswordUtils.isAESS(majorVersion, minorVersion)) {
      oldSeed = OLDSEEDVAL;
    }
    if (password != null)
      synchronized (this.misc_settings) {
        try {
          password = 
            PasswordUtils.reEncryptWithNewSeed(password, oldSeed, 
            this.seed, oldAlgoValue, majorVersion, minorVersion);
          this.misc_settings.put("RmiSSLKeystorePassword", password);
        } catch (Exception e) {
          CFLogs.SERVER_LOG.error(e);
        }
      }
  }

  private String encryptPassword(String p)
  {
    return PasswordUtils.encryptPassword(p, this.seed);
  }

  public boolean isEnabledRmiSSL()
  {
    return ((Boolean)this.misc_settings.get("enableRmiSSL")).booleanValue();
  }

  /**
   * The Flex assembler is restarted only when the flag actually changes, and restartFlexAssembler
   * does so only if Flex data services are enabled.
   */
  public void setEnableRmiSSL(boolean bEnable)
    throws ServiceException
  {
    boolean old = isEnabledRmiSSL();
    this.misc_settings.put("enableRmiSSL", bEnable ? Boolean.TRUE : Boolean.FALSE);
    if (old != bEnable) {
      restartFlexAssembler();
    }
  }

  public void setKeystore(String keystore) {
    this.misc_settings.put("RmiSSLKeystore", keystore);
  }

  public String getKeystore() {
    return (String)this.misc_settings.get("RmiSSLKeystore");
  }

  /**
   * Stored encrypted with the current seed. getKeystorePassword returns the encrypted form, not
   * plain text.
   */
  public void setKeystorePassword(String p) {
    this.misc_settings.put("RmiSSLKeystorePassword", encryptPassword(p));
  }

  public String getKeystorePassword() {
    return (String)this.misc_settings.get("RmiSSLKeystorePassword");
  }

  public String getDataServiceId() {
    return (String)this.misc_settings.get("DataServiceId");
  }

  public boolean isServiceFactoryDisabled() {
    return this.disableServiceFactory;
  }

  public void setServiceFactoryDisabled(boolean flag) {
    this.disableServiceFactory = flag;
    this.misc_settings.put("disableServiceFactory", Boolean.valueOf(flag));
  }

  public void setSecureJSON(boolean isSecure) {
    this.isSecureJSON = isSecure;
    this.misc_settings.put("secureJSON", isSecure ? Boolean.TRUE : Boolean.FALSE);
  }

  public boolean isSecureJSON() {
    return this.isSecureJSON;
  }

  public void setSecureJSONPrefix(String prefix) {
    this.secureJSONPrefix = prefix;
    this.misc_settings.put("secureJSONPrefix", prefix);
  }

  public boolean getPreserveCaseForSerialize() {
    return this.preserveCaseForSerialize;
  }

  public void setPreserveCaseForSerialize(boolean preserveCaseForSerialize) {
    this.preserveCaseForSerialize = preserveCaseForSerialize;
    this.misc_settings.put("preserveCaseForSerialize", preserveCaseForSerialize ? Boolean.TRUE : Boolean.FALSE);
  }

  public String getSecureJSONPrefix() {
    return this.secureJSONPrefix;
  }

  /**
   * Turning the in-memory file system off, and only that transition, cleans the server-wide RAM
   * file system and then the RAM file system of each tracked application.
   */
  public void setEnableInMemoryFileSystem(boolean enableInMemoryFileSystem) {
    boolean oldVal = this.enableInMemoryFileSystem;
    this.enableInMemoryFileSystem = enableInMemoryFileSystem;
    this.misc_settings.put("enableInMemoryFileSystem", 
      enableInMemoryFileSystem ? Boolean.TRUE : Boolean.FALSE);
    if ((oldVal != enableInMemoryFileSystem) && (!enableInMemoryFileSystem)) {
      VFSFileSystemOptionFactory.cleanRAMFileSystem("", true);

      Enumeration appKeys = ApplicationScopeTracker.getApplicationKeys();
      if (appKeys != null) {
        while (appKeys.hasMoreElements())
          VFSFileSystemOptionFactory.cleanRAMFileSystem((String)appKeys.nextElement(), true);
      }
    }
  }

  public boolean isInMemoryFileSystemEnabled()
  {
    return this.enableInMemoryFileSystem;
  }

  public int getInMemoryFileSystemLimit() {
    return this.inMemoryFileSystemLimit;
  }

  /**
   * Zero is ignored. Any other value must be at least the per-application limit and at most
   * Utils.getMaxHeapSize(): with an application limit of 20, a total of 10 throws
   * ServiceException.
   */
  public void setInMemoryFileSystemLimit(int inMemoryFileSystemLimit) throws ServiceException
  {
    if (inMemoryFileSystemLimit != 0) {
      if (inMemoryFileSystemLimit < this.inMemoryFileSystemAppLimit)
        throw new ServiceException(RB.getString(RuntimeServiceImpl.class, "RuntimeServiceImpl.MinInMemoryFileSystemLimit"));
      if (inMemoryFileSystemLimit > Utils.getMaxHeapSize()) {
        throw new ServiceException(RB.getString(RuntimeServiceImpl.class, "RuntimeServiceImpl.MaxInMemoryFileSystemLimit"));
      }
      this.inMemoryFileSystemLimit = inMemoryFileSystemLimit;
      this.misc_settings.put("inMemoryFileSystemLimit", new Integer(inMemoryFileSystemLimit));
    }
  }

  /**
   * Zero is ignored, and any other value is accepted unchecked.
   */
  public void setMaxOutputBufferSize(int maxOutputBufferSize) throws ServiceException {
    if (maxOutputBufferSize != 0)
    {
      this.maxOutputBufferSize = maxOutputBufferSize;
      this.misc_settings.put("maxOutputBufferSize", new Integer(maxOutputBufferSize));
    }
  }

  public int getMaxOutputBufferSize() {
    return this.maxOutputBufferSize;
  }

  public int getInMemoryFileSystemAppLimit()
  {
    return this.inMemoryFileSystemAppLimit;
  }

  /**
   * Accepted only when non-zero and not above the total limit, after which application memory is
   * updated through VFSFileSystemOptionFactory. A rejected value throws only when the stored total
   * exceeds the maximum heap; otherwise it is ignored, so total 100 with application 150 changes
   * nothing.
   */
  public void setInMemoryFileSystemAppLimit(int inMemoryFileSystemAppLimit) throws ServiceException {
    if ((inMemoryFileSystemAppLimit != 0) && (inMemoryFileSystemAppLimit <= this.inMemoryFileSystemLimit)) {
      this.inMemoryFileSystemAppLimit = inMemoryFileSystemAppLimit;
      this.misc_settings.put("inMemoryFileSystemAppLimit", new Integer(inMemoryFileSystemAppLimit));
      VFSFileSystemOptionFactory.updatAppspecificMemory();
    }
    else if (this.inMemoryFileSystemLimit > Utils.getMaxHeapSize())
      throw new ServiceException(RB.getString(RuntimeServiceImpl.class, "RuntimeServiceImpl.MaxInMemoryFileSystemAppLimit"));
  }

  public void setHttpOnlySessionCookie(boolean httpOnlySessionCookie)
  {
    this.httpOnlySessionCookie = httpOnlySessionCookie;
    this.misc_settings.put("httpOnlySessionCookie", httpOnlySessionCookie ? Boolean.TRUE : Boolean.FALSE);
  }

  public boolean isHttpOnlySessionCookie() {
    return this.httpOnlySessionCookie;
  }

  public void setSecureSessionCookie(boolean secureSessionCookie) {
    this.secureSessionCookie = secureSessionCookie;
    this.misc_settings.put("secureSessionCookie", secureSessionCookie ? Boolean.TRUE : Boolean.FALSE);
  }

  public boolean isSecureSessionCookie() {
    return this.secureSessionCookie;
  }

  public int getSessionCookieTimeout() {
    return this.sessionCookieTimeout;
  }

  public void setSessionCookieTimeout(int sessionCookieTimeout)
  {
    this.sessionCookieTimeout = sessionCookieTimeout;
    this.misc_settings.put("sessionCookieTimeout", new Integer(sessionCookieTimeout));
  }

  public String getSessionCookieDomain() {
    return this.sessionCookieDomain;
  }

  public void setSessionCookieDomain(String sessionCookieDomain)
  {
    this.sessionCookieDomain = sessionCookieDomain;
    this.misc_settings.put("sessionCookieDomain", sessionCookieDomain);
  }

  public boolean isCFInternalCookiesDisableUpdate() {
    return this.internalCookiesDisableUpdate;
  }

  public void setCFInternalCookiesDisableUpdate(boolean disableupdate) {
    this.internalCookiesDisableUpdate = disableupdate;
    this.misc_settings.put("internalCookiesDisableUpdate", this.internalCookiesDisableUpdate ? Boolean.TRUE : Boolean.FALSE);
  }

  public String getSessionCookieSamesite()
  {
    return this.sessionCookieSamesite;
  }

  public void setSessionCookieSamesite(String samesite)
  {
    this.sessionCookieSamesite = samesite;
    this.misc_settings.put("sessionCookieSamesite", samesite);
  }

  public void setServerCFC(String cfcName) {
    this.serverCFC = cfcName;
    this.misc_settings.put("serverCFC", cfcName);
  }

  public String getServerCFC() {
    return this.serverCFC;
  }

  public void setStartAPIManager(boolean start)
  {
    this.startAPIManager = Boolean.valueOf(start);
    this.apiManagerSettings.put("startAPIManager", Boolean.valueOf(start));
  }

  /**
   * Reads the map, not the startAPIManager field, so the result is null when the key has never
   * been set.
   */
  public Boolean getStartAPIManager() {
    return (Boolean)this.apiManagerSettings.get("startAPIManager");
  }

  public void setAllowRestDiscovery(boolean allow) {
        this.allowRestDiscovery = allow;
        this.apiManagerSettings.put("allowRestDiscovery", Boolean.valueOf(allow));
    }

  /**
   * REST play access follows the debugging service's developer flag and is false without a
   * debugging service.
   */
  public boolean isAllowRestPlayAccess() {
        DebuggingService debuggingService = ServiceFactory.getDebuggingService();
        return debuggingService != null && debuggingService.isDeveloperEnabled();
    }

  public boolean isAllowRestDiscovery() {
    return this.allowRestDiscovery;
    }

  public boolean isEnableNullSupport() {
    return this.enableNullSupport;
    }

  public void setEnableNullSupport(boolean enableNullSupport) {
        this.enableNullSupport = enableNullSupport;
        this.misc_settings.put("enableNullSupport", Boolean.valueOf(enableNullSupport));
    }

  /**
   * A regex engine choice in the current application's settings wins. Without application
   * settings, or with no choice there, the server value is used.
   */
  public boolean isJavaRegexEngineEnabled() {
    FusionContext.getCurrent();
    ApplicationSettings appSettings = FusionContext.getApplicationSettings();
    if (appSettings != null)  {
      Boolean regexEngine = appSettings.isJavaRegexEngine();
      if (regexEngine != null) {
        return regexEngine.booleanValue();
      }
    }
    return this.useJavaAsRegexEngine;
  }

  public boolean isJavaRegexEngine() {
    return this.useJavaAsRegexEngine;
  }

  public void setJavaAsRegexEngine(boolean useJavaRegexEngine) {
        this.useJavaAsRegexEngine = useJavaRegexEngine;
        this.misc_settings.put("useJavaAsRegexEngine", Boolean.valueOf(useJavaRegexEngine));
    }

  public int getMaxThreadCountForParallelCalls() {
        return this.maxThreadCountForParallelCalls;
    }

  /**
   * Values above 50 are clamped to 50, the same cap load() applies.
   */
  public void setMaxThreadCountForParallelCalls(int maxThreadCountForParallelCalls) {
        maxThreadCountForParallelCalls = Math.min(maxThreadCountForParallelCalls, 50);
        this.maxThreadCountForParallelCalls = maxThreadCountForParallelCalls;
        this.misc_settings.put("maxThreadCountForParallelCalls", new Integer(maxThreadCountForParallelCalls));
    }

  public boolean isPreserveNullValues()
  {
    return this.enableNullSupport;
  }

  /**
   * A non-empty path is checked by ESAPIUtils under "ORMSEARCHDIR" with a 1000-character limit
   * before being stored.
   */
  public void setORMSearchIndexDirectory(String indexDirPath) {
    if ((indexDirPath != null) && (indexDirPath.length() > 0)) {
      indexDirPath = ESAPIUtils.getValidateInput(indexDirPath, "ORMSEARCHDIR", 1000);
    }
    this.ORMSearchIndexDirectory = indexDirPath;
    this.misc_settings.put("ORMSearchIndexDirectory", indexDirPath);
  }

  public String getORMSearchIndexDirectory() {
    return this.ORMSearchIndexDirectory;
  }

  /**
   * The root is the coldfusion.temp.dir system property when set, else the install root.
   * "tmpCache" is appended and the directory is created if missing.
   */
  private String _getTempCacheDirectory() {
    String tmpRoot = System.getProperty("coldfusion.temp.dir", this.neoRoot);

    String tmpCacheDir = tmpRoot + File.separator + "tmpCache";
    File cacheDir = new File(tmpCacheDir);
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    return tmpCacheDir;
  }

  /**
   * Computed once and cached. Under a SecurityManager the directory check and creation run in a
   * privileged block.
   */
  public String getTempCacheDirectory()
  {
    if (this.tmpCacheDir == null)
      if (System.getSecurityManager() == null)
        this.tmpCacheDir = _getTempCacheDirectory();
      else
        this.tmpCacheDir = AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run() {
            return RuntimeServiceImpl.this._getTempCacheDirectory();
          }
        });
    return this.tmpCacheDir;
  }

  public void setDataServiceId(String id)
  {
    this.misc_settings.put("DataServiceId", id);
  }

  public void stopApplication(String appName)
  {
    ApplicationScopeTracker.stopApplication(appName);
  }

  /**
   * Returns the stored number as an int, or the given default when the key is absent or null.
   */
  private int getRequestSetting(String setting, int def) {
    Object l = this.request_settings.get(setting);
    if (l != null) {
      return ((Number)l).intValue();
    }
    return def;
  }

  private String webroot;
  private static final String ALLOWED_EXT_FOR_HANDLERS = "cfm,cfml,htm,html";
  private static final String ALLOWED_EXT_FOR_TIMEOUT_HANDLERS = "htm,html";
  public static final String MAX_TOTAL_HTTP_CONNECTIONS = "maxTotal";
  public static final String MAX_HTTP_CONNECTIONSPER_ROUTE = "maxPerRoute";
  public static final String HTTP_POOL_SOCKET_IDLE_TIMEOUT = "maxIdleTimeout";
public static final String HTTP_POOL_SOCKET_TIMEOUT = "timeout";
public static final String USE_HTTP_POOLING = "usepooling";
  /**
   * Read once from the coldfusion.http.usepooling system property when the class is loaded. It is
   * false when the property is unset.
   */
  public static final boolean DEFAULT_HTTP_POOLING = Boolean.valueOf(System.getProperty("coldfusion.http.usepooling", "false")).booleanValue();
  public static final String CORE_POOL_SIZE = "corePoolSize";
public static final String MAX_POOL_SIZE = "maxPoolSize";
  public static final String KEEP_ALIVE_TIME = "keepAliveTime";
public static final String CORE_POOL_SIZE_CLOUD_SERVICES = "corePoolSizeCloudServices";
  public static final String MAX_POOL_SIZE_CLOUD_SERVICES = "maxPoolSizeCloudServices";
  public static final String KEEP_ALIVE_TIME_CLOUD_SERVICES = "keepAliveTimeCloudServices";
  public static final String CORE_POOL_SIZE_GRAPHQL_CLIENT = "corePoolSizeGraphQLClient";
  public static final String MAX_POOL_SIZE_GRAPHQL_CLIENT = "maxPoolSizeGraphQLClient";
  public static final String KEEP_ALIVE_TIME_GRAPHQL_CLIENT = "keepAliveTimeGraphQLClient";
  /**
   * Default upper-case list of upload extensions that are blocked, as restored by
   * resetBlockedExtForFileUpload.
   */
  public static final String DEFAULT_BLOCKED_EXT_FOR_FILEUPLOAD = "AS,ASP,ASPX,BIN,CFC,CFM,CFML,CFR,CFSWF,DMG,EXE,HBXML,JSP,JSPX,JWS,MXML,PHP,SWC,SWS,CLASS,JAR,ASMX,ASHX";

  public String getWebRoot() {
    return this.webroot;
  }

  /**
   * Also passed to RealPathCache. resolveTemplatePath uses the web root for absolute paths under
   * command-line compile.
   */
  public void setWebRoot(String webroot) {
    this.webroot = webroot;
    RealPathCache.setWebRoot(webroot);
  }

  /**
   * Adds the default only when the key is absent. A key that is present with a null value keeps
   * its null.
   */
  private void initMissingSetting(Map map, String setting, Object def) {
    if (map.containsKey(setting)) {
      return;
    }
    map.put(setting, def);
  }

  /**
   * Does nothing without a service or while Flex data services are disabled. Otherwise it stops
   * and starts the service, wrapping any failure in ServiceException.
   */
  private void restartFlexAssembler()
    throws ServiceException
  {
    if (this.flexAssemblerService == null)
    {
      return;
    }

    if (isEnabledFlexDataServices())
      try {
        this.flexAssemblerService.stop();
        this.flexAssemblerService.start();
      } catch (Exception e) {
        throw new ServiceException(e);
      }
  }

  /**
   * Holds the file names as an HTML list: ["a.cfm", "b.cfm"] gives
   * "<ul><li>a.cfm</li><li>b.cfm</li></ul>".
   */
  public static class FileNotFoundException extends ApplicationException
  {
    public String files;

    public FileNotFoundException(List fileList)
    {
      StringBuffer sb = new StringBuffer();
      sb.append("<ul>");
      for (Iterator iter = fileList.iterator(); iter.hasNext(); ) {
        String element = (String)iter.next();
        sb.append("<li>");
        sb.append(element);
        sb.append("</li>");
      }
      sb.append("</ul>");
      this.files = sb.toString();
    }
  }

  /**
   * Subclasses exist so that code in this package can reach the protected static setters of
   * CfmServletHelper and CFCServletHelper; Java allows subclasses to call protected static
   * members.
   */
  private static final class CfmServletInnerHelper extends CfmServletHelper {
    protected static void setRequestLimit(int limit) {
      CfmServletHelper.setRequestLimit(limit);
    }
  }

  private static final class CFCServletInnerHelper extends CFCServletHelper {
    protected static void setWebServiceRequestLimit(int limit) {
      CFCServletHelper.setWebServiceRequestLimit(limit);
    }

    public static void setCFCRequestLimit(int limit) {
      CFCServletHelper.setCFCRequestLimit(limit);
    }
  }
  public boolean isCommandLineCompile() {
    return this.isCommandLineCompile;
  }

  public String getSessionStorage() {
    return this.sessionStorage;
  }

  public String getSessionStorageHost() {
    return this.sessionStorageHost;
  }

  public int getSessionStoragePort() {
    return this.sessionStoragePort;
  }

  public int getSessionStorageTimeout() {
    return this.sessionStorageTimeout;
  }

  public void setSessionStorageTimeout(int timeout) {
    this.sessionStorageTimeout = timeout;
    this.misc_settings.put("sessionStorageTimeout", new Integer(this.sessionStorageTimeout));
  }


    public Boolean getRedisCacheStorageIsSSL() { return this.redisCacheStorageIsSSL; }
    
  /**
   * Returns the cluster flag parsed from template_settings. It changes only when
   * ParseVariableSettings runs, not when setSessionStorageCluster is called.
   */
  public boolean getRedisCacheStorageIsCluster() {
    return this.sessionStorageCluster;
  }

  public String getRedisCacheStorageHost() {
    return this.redisCacheStorageHost;
  }

  public int getRedisCacheStoragePort() {
    return this.redisCacheStoragePort;
  }

  public void setSessionStorage(String storage) {
    this.sessionStorage = storage;
    this.misc_settings.put("sessionStorage", this.sessionStorage);
  }

  /**
   * Null or empty hosts are ignored, so the current host cannot be cleared through this setter.
   */
  public void setSessionStorageHost(String host) {
    if (null == host) return;
    if (host.length() < 1) return;
    this.sessionStorageHost = host;
    this.misc_settings.put("sessionStorageHost", this.sessionStorageHost);
  }

  public void setSessionStoragePort(int port) {
    this.sessionStoragePort = port;
    this.misc_settings.put("sessionStoragePort", new Integer(this.sessionStoragePort));
  }

  /**
   * Does nothing when the host equals the current one. Otherwise it records the host and resets
   * cache type 2. The SSL and port setters below follow the same pattern.
   */
  public void setRedisCacheStorageHost(String host) {
    if ((host != null) && (host.equals(getRedisCacheStorageHost()))) {
      return;
    }
    this.redisCacheStorageHost = host;
    this.template_settings.put("redisCacheStorageHost", this.redisCacheStorageHost);
    GenericCacheFactory.resetCache(2);
  }

    public void setRedisCacheStorageIsSSL(Boolean isSSL) {
        if ((isSSL != null) && (isSSL.equals(getRedisCacheStorageIsSSL()))) {
            return;
        }
        this.redisCacheStorageIsSSL = isSSL;
        this.template_settings.put("redisCacheStorageIsSSL", this.redisCacheStorageIsSSL);
        GenericCacheFactory.resetCache(2);
    }

   public void setRedisCacheStoragePort(int port) {
    if (port == getRedisCacheStoragePort()) {
      return;
    }
    this.redisCacheStoragePort = port;
    this.template_settings.put("redisCacheStoragePort", new Integer(this.redisCacheStoragePort));
    GenericCacheFactory.resetCache(2);
  }

  public String getSessionStoragePassword() {
    return (String)this.misc_settings.get("sessionStoragePassword");
  }

  /**
   * Both storage passwords are stored encrypted with the current seed. Their getters return the
   * encrypted form.
   */
  public void setSessionStoragePassword(String password) {
    this.misc_settings.put("sessionStoragePassword", encryptPassword(password));
  }

  public String getRedisCacheStoragePassword() {
    return (String)this.template_settings.get("redisCacheStoragePassword");
  }

  public void setRedisCacheStoragePassword(String password) {
    this.template_settings.put("redisCacheStoragePassword", encryptPassword(password));
  }

  /**
   * Does nothing when unchanged. Otherwise it records the flag, resets all default query caches,
   * and resets cache type 2.
   */
  public void setSessionStorageCluster(boolean bool)
  {
    boolean cCluster = getSessionStorageIsCluster();
    if (bool == cCluster) {
      return;
    }
    this.template_settings.put("sessionStorageCluster", Boolean.valueOf(bool));
    resetQueryCaches();
    GenericCacheFactory.resetCache(2);
  }

  public boolean getSessionStorageIsCluster() {
    Boolean bool = (Boolean)this.template_settings.get("sessionStorageCluster");
    if (null == bool) {
      return false;
    }
    return bool.booleanValue();
  }

  /**
   * A blank host falls back to the configured session host. A null password falls back to the
   * stored one, decrypted with the seed, while an empty string is used as given. The test is run
   * through the session storage service with the cluster option off.
   */
  public void verifySessionStorageConnection(String host, final int port, String password, boolean ssl, String... args)
  {
    if ((host == null) || (host.trim().equalsIgnoreCase(""))) {
      host = getSessionStorageHost();
    }
    if (password == null) {
      if (getSessionStoragePassword() != null)
        password = PasswordUtils.decryptPassword(
          getSessionStoragePassword(), this.seed);
    }
    ServiceFactory
      .getSessionStorageService(true)
      .testConnection(host, port, password, false, ssl, null);
  }

  /**
   * Same fallbacks as verifySessionStorageConnection, but against the caching service, passing the
   * caller's cluster and SSL choices.
   */
  public void verifyRedisCacheStorageConnection(String host, final int port, String password, boolean isCluster,boolean isSSL) {
    if ((host == null) || (host.trim().equalsIgnoreCase(""))) {
      host = getRedisCacheStorageHost();
    }
    if (password == null) {
      if (getRedisCacheStoragePassword() != null)
        password = PasswordUtils.decryptPassword(
          getRedisCacheStoragePassword(), this.seed);
    }
    ServiceFactory
      .getCachingService(true)
      .testConnection(host, port, password, isCluster,isSSL);
  }

  /**
   * Creates the store when forced, or once when none exists outside command-line compile. An
   * IOException becomes ServiceException. A null store, as with redis and no service, is not
   * registered with SessionTracker.
   */
  public void initSessionStore(boolean force)
    throws ServiceException
  {
    if ((force) || ((!this.isCommandLineCompile) && (this.sessionStore == null))) {
      try {
        this.sessionStore = initializeSessionStorage();
      }
      catch (IOException e) {
        throw new ServiceException(e);
      }
      if (this.sessionStore != null)
        SessionTracker.initSessionStorage(this.sessionStore);
    }
  }

  /**
   * No storage name or "memory" gives an in-memory store, and so does any unknown name. For
   * "redis" with a service present, the stored password is decrypted with the seed unless blank,
   * and the redis store is created with the host, port, timeout and lib directory.
   */
  private SessionStorage initializeSessionStorage()
    throws IOException
  {
    if ((this.sessionStorage == null) || (this.sessionStorage.equalsIgnoreCase("memory")))
      return new InMemorySessionStorage();
    if (this.sessionStorage.equalsIgnoreCase("redis")) {
      if (ServiceFactory.getSessionStorageService() == null)
        return null;
      String password = getSessionStoragePassword();
      if ((password != null) && (!password.trim().isEmpty())) {
        password = PasswordUtils.decryptPassword(password, this.seed);
      }
      Object o = ServiceFactory
        .getSessionStorageService()
        .getRedisSessionStorage(getSessionStorageHost(), getSessionStoragePort(), password, getSessionStorageTimeout(), getLibDir());

      return (SessionStorage)o;
    }
    return new InMemorySessionStorage();
  }

  /**
   * Throws InvalidFileExtensionException carrying the file name and the allowed list when the
   * check fails.
   */
  private static void validateFileExtension(String fileName, String allowedExt)
  {
    if (!isValidFileExtension(fileName, allowedExt))
      throw new InvalidFileExtensionException(fileName, allowedExt);
  }

  /**
   * Null or blank names pass. Otherwise the text after the last dot is compared case-insensitively
   * with each allowed extension: "error.CFM" passes "cfm,cfml", while "error" with no dot fails.
   */
  private static boolean isValidFileExtension(String fileName, String allowedExt)
  {
    if ((fileName == null) || (fileName.trim().length() <= 0)) {
      return true;
    }
    int index = fileName.lastIndexOf(".");
    if (index > -1) {
      String extension = fileName.substring(index + 1, fileName.length());
      for (String ext : allowedExt.split(",")) {
        if (ext.equalsIgnoreCase(extension)) {
          return true;
        }
      }
    }
    return false;
  }

  public FilePermission getWebInfClassesReadPermission()
  {
    return this.webInfClassesReadPermission;
  }

  public static class InvalidFileExtensionException extends ExpressionException {
    private static final long serialVersionUID = 1L;
    public String ext = null;
    public String fileName = null;

    InvalidFileExtensionException(String fileName, String ext) {
      this.fileName = fileName;
      this.ext = ext;
    }
  }

  /**
   * Both limits come from the server edition reported by FeatureRouter.
   */
  public int getThreadLimitForAsync()
  {
    return FeatureRouter.getInstance().getServerEdition()
      .getPoolSizeLimitForAsync();
  }

  public int getThreadLimitForCloudServices()
  {
    return FeatureRouter.getInstance().getServerEdition()
      .getPoolSizeLimitForCloudServices();
  }

  /**
   * A stored 0 means unset and is answered with the edition's default core pool size. The max,
   * cloud and GraphQL getters below apply the same rule.
   */
  public int getCorePoolSize() {
    if (this.corePoolSize == DEFAULT_CORE_POOL_SIZE) {
      return FeatureRouter.getInstance().getServerEdition()
        .getDefaultCorePoolSize();
    }
    return this.corePoolSize;
  }

  public int getCloudServicesThreadPoolCorePoolSize() {
    if (configuration.getCorePoolSize() == DEFAULT_CORE_POOL_SIZE_CLOUD_SERVICES) {
      return FeatureRouter.getInstance().getServerEdition()
        .getDefaultCloudServicesCorePoolSize();
    }
    return configuration.getCorePoolSize();
  }

  public int getGraphQLClientThreadPoolCorePoolSize() {
    if (gqlThreadPoolConfig.getCorePoolSize() == DEFAULT_CORE_POOL_SIZE_GRAPHQL_CLIENT) {
      return FeatureRouter.getInstance().getServerEdition()
        .getDefaultGraphQLClientCorePoolSize();
    }
    return gqlThreadPoolConfig.getCorePoolSize();
  }

  /**
   * The value is checked by Executor.validateAsyncCorePoolSize before the field and the map
   * change.
   */
  public void setCorePoolSize(int corePoolSize)
  {
    Executor.validateAsyncCorePoolSize(corePoolSize, true);
    this.corePoolSize = corePoolSize;
    this.misc_settings.put("corePoolSize", Integer.valueOf(corePoolSize));
  }

  /**
   * Values are checked and applied one at a time in the order max, core, keep-alive. If a later
   * check throws, the earlier values are already in the configuration object while misc_settings
   * is still unchanged.
   */
  public void setCloudServicesThreadPoolConfiguration(int corePoolSize, int maxPoolSize, long keepAliveTime)
  {
    coldfusion.cloud.Executor.validateMaxPoolSize(maxPoolSize, true);
    this.configuration.setMaxPoolSize(maxPoolSize);
    coldfusion.cloud.Executor.validateCorePoolSize(corePoolSize, true);
    this.configuration.setCorePoolSize(corePoolSize);
    coldfusion.cloud.Executor.validateKeepAliveTime(keepAliveTime, true);
    this.configuration.setKeepAliveTime(keepAliveTime);
    this.misc_settings.put("corePoolSizeCloudServices", Integer.valueOf(corePoolSize));
    this.misc_settings.put("maxPoolSizeCloudServices", Integer.valueOf(maxPoolSize));
    this.misc_settings.put("keepAliveTimeCloudServices", Long.valueOf(keepAliveTime));
  }

  public void setGraphQLClientThreadPoolConfiguration(int corePoolSize, int maxPoolSize, long keepAliveTime)
  {
    coldfusion.graphql.client.Executor.validateMaxPoolSize(maxPoolSize, true);
    this.gqlThreadPoolConfig.setMaxPoolSize(maxPoolSize);
    coldfusion.graphql.client.Executor.validateCorePoolSize(corePoolSize, true);
    this.gqlThreadPoolConfig.setCorePoolSize(corePoolSize);
    coldfusion.graphql.client.Executor.validateKeepAliveTime(keepAliveTime, true);
    this.gqlThreadPoolConfig.setKeepAliveTime(keepAliveTime);
    this.misc_settings.put("corePoolSizeGraphQLClient", Integer.valueOf(corePoolSize));
    this.misc_settings.put("maxPoolSizeGraphQLClient", Integer.valueOf(maxPoolSize));
    this.misc_settings.put("keepAliveTimeGraphQLClient", Long.valueOf(keepAliveTime));
  }

  public int getMaxPoolSize() {
    if (this.maxPoolSize == DEFAULT_MAX_POOL_SIZE) {
      return FeatureRouter.getInstance().getServerEdition()
        .getDefaultMaxPoolSize();
    }
    return this.maxPoolSize;
  }

  public int getCloudServicesThreadPoolMaxPoolSize() {
    if (configuration.getMaxPoolSize() == DEFAULT_MAX_POOL_SIZE_CLOUD_SERVICES) {
      return FeatureRouter.getInstance().getServerEdition()
        .getDefaultCloudServicesMaxPoolSize();
    }
    return configuration.getMaxPoolSize();
  }

  public int getGraphQLClientThreadPoolMaxPoolSize() {
    if (gqlThreadPoolConfig.getMaxPoolSize() == DEFAULT_MAX_POOL_SIZE_GRAPHQL_CLIENT) {
      return FeatureRouter.getInstance().getServerEdition()
        .getDefaultGraphQLClientMaxPoolSize();
    }
    return gqlThreadPoolConfig.getMaxPoolSize();
  }

  public void setMaxPoolSize(int maxPoolSize)
  {
    Executor.validateAsyncMaxPoolSize(maxPoolSize, true);
    this.maxPoolSize = maxPoolSize;
    this.misc_settings.put("maxPoolSize", Integer.valueOf(maxPoolSize));
  }

  public long getKeepAliveTime() {
    return this.keepAliveTime;
  }

  public long getCloudServicesThreadPoolKeepAliveTime() {
    return configuration.getKeepAliveTime();
  }

  public long getGraphQLClientThreadPoolKeepAliveTime() {
    return gqlThreadPoolConfig.getKeepAliveTime();
  }

  public void setKeepAliveTime(long keepAliveTime)
  {
    Executor.validateKeepAliveTime(keepAliveTime, true);
    this.keepAliveTime = keepAliveTime;
    this.misc_settings.put("keepAliveTime", Long.valueOf(keepAliveTime));
  }

  /**
   * The metrics carry the raw stored sizes, so a 0 here means the edition default rather than a
   * real pool size, together with live counts from Executor.
   */
  public AsyncExecutorThreadPoolMetrics getAsyncThreadPoolMetrics() {
    AsyncExecutorThreadPoolMetrics threadPoolmetrics = 
      new AsyncExecutorThreadPoolMetrics(this.corePoolSize, this.maxPoolSize, this.keepAliveTime, Executor.getActiveThreadCount(), Executor.getCurrentPoolSize(), Executor.getLargestPoolSize(), Executor.getCompletedTaskCount(), Executor.getTotalTaskCount());

    return threadPoolmetrics;
  }

  public List<String> getAllowedEJBLookupNames() {
    return this.ejbNames;
  }

  /**
   * Reads the allowed lookup names, one per line in UTF-8, from flash-gateway-ejbnames.txt in the
   * lib directory into an unmodifiable list. A missing file or a read error leaves the empty list.
   */
  private void loadFlashGatewayEJBLookupnames()
  {
    Path path = Paths.get(getLibDir(), "flash-gateway-ejbnames.txt");
    if (Files.isRegularFile(path))
      try {
        this.ejbNames = Collections.unmodifiableList(Files.readAllLines(path, StandardCharsets.UTF_8));
      }
      catch (IOException e)
      {
      }
  }
}
