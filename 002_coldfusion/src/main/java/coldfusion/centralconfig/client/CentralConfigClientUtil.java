/*
 * Keeps this server's settings files in step with a remote CCS server over HTTP, using static
 * state that is loaded from ccs/ccs.properties and saved back to it. Reads go through pullFromCCS
 * and pullFromCCSFile, which fetch a named settings file into a temporary file. Writes go through
 * the pushToCCS overloads, which post file contents with the changed key and values and then adopt
 * the version the server returns. Every network call first passes isCCSAvailaible, which caches
 * one health check in isCCSRunning and ccsCheckDone; failed requests clear both flags so the next
 * call probes again. Setters save their change through storeCCSServerConfig.
 */
package coldfusion.centralconfig.client;

import coldfusion.centralconfig.client.discovery.CFToCCSMulticastSender;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheException;
import coldfusion.util.RB;
import coldfusion.util.URLEncoder;

import com.adobe.coldfusion.entman.ProcessServer;
import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.swing.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;

/**
 * All state is static and shared by every caller. The static block at the end runs init() when the
 * class loads.
 */
public class CentralConfigClientUtil {

	/**
	 * Sent as the hostname, hostport and context query parameters on every request by
	 * appendHostnamePort. They stay empty until they are loaded from the properties file or set by
	 * the init methods.
	 */
	private static String hostname = "", hostPort = "", context = "";
	/**
	 * Defaults that apply when ccs.properties is missing or lacks the matching key.
	 */
	private static String ccsServerIP = "localhost", ccsEnv = "development";
	private static int ccsServerPort = 7071;
	private static String ccsClusterName="_CF_DEFAULT";
	/**
	 * Master switch: while false, isCCSAvailaible returns false and no request is sent.
	 */
	private static boolean isCCSEnabled = false;
	/**
	 * Comma-separated file names that are never pulled or pushed, compared case-insensitively by
	 * excludeFile.
	 */
	private static String filesToBeExcluded ="";
	/**
	 * Cached health result: isCCSRunning holds the last answer and ccsCheckDone records that a
	 * probe happened, so isCCSAvailaible does not probe on every call.
	 */
	private static boolean isCCSRunning=false;
	private static boolean ccsCheckDone=false;

	/**
	 * Versions are kept as strings. loadVersionFrom and loadEnvFrom choose which stored version
	 * the read and write URLs point at.
	 */
	private static String currentVersion="1";
	private static String loadVersionFrom="-1";
	private static String loadEnvFrom="development";
	/**
	 * Last version string returned by a successful push; getLatestVersion falls back to it when
	 * its own request fails.
	 */
	private static String latestVersion="-1";
	/**
	 * Filled with a random UUID by generateSecretKey when the properties file has none.
	 */
	private static String ccsSecretKey="";
	/**
	 * Sent as the carmigrationstarted parameter on every push and action request.
	 */
	public static boolean carMigrationStarted=false;
    /**
     * Whitelist of file names; isModuleAllowedInCCS rejects any name not in it. It is filled in
     * the static block.
     */
    public static Set<String> cfSettingsFiles;
    /**
     * Maps a file name to a comma-separated list of key names that stay local and are never
     * pushed.
     */
    static Map<String, String> localSettingsMap;
	/**
	 * At most one watcher thread; null means none is running.
	 */
	private static Thread watcherThread;

	/**
	 * Returns the path of the pulled temporary copy, or the caller's path unchanged when nothing
	 * was pulled.
	 */
	public static String pullFromCCSFilename(String fileName, String path) throws Exception{
		File tempFile = pullFromCCSFile(fileName);
		if(null==tempFile){
			return path;
		}
		return tempFile.getAbsolutePath();
	}
	/**
	 * Only the file's base name is used, so its directory plays no part in the lookup.
	 */
	public static InputSource pullFromCCS(File file, InputSource source) throws Exception{
		return pullFromCCS(file.getName(), source);
	}


	/**
	 * Runs the pull with the class's own privileges. A failure inside the action is printed and
	 * yields null, so callers fall back to the local file.
	 */
	public static File pullFromCCSFile(final String fileName){

		File tempFile=null;
		try {
			tempFile = (File) AccessController.doPrivileged(new PrivilegedExceptionAction(){
				public Object run() throws Exception {
					return _pullFromCCSFile(fileName);
				}
			});
		}  catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
		return tempFile;
	}

	/**
	 * Checks run in this order: availability, whitelist, exclusion list. A non-2xx reply returns
	 * null without marking the server down. Only a transport or parsing exception resets the
	 * health cache.
	 */
	public static File _pullFromCCSFile(String fileName) throws Exception{
		if(!isCCSAvailaible()){
			return null;
		}
		if(!isModuleAllowedInCCS(fileName)){
			return null;
		}
		//modify Exclude conditions here
		if(excludeFile(fileName)){
			return null;
		}
		
		//pull file from ccs
		String url = getReadServerURL() ;
		url += fileName;
		url = appendMetadata(url);
		HttpGet get = new HttpGet(url);
		String content = "";
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(get)) {
			int status = response.getStatusLine().getStatusCode();
			if(status<200 || status>=300) {
				return null;
			}
			content = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing both flags makes the next isCCSAvailaible call probe the server again
			// instead of trusting the stale result.
			ccsCheckDone=false;
			isCCSRunning=false;
			return null;
		}

		// The content goes to a temporary file that is removed when the JVM exits, so each pull
		// creates a new file.
		File tempFile = File.createTempFile("prefix-", "-suffix");
		FileWriter fw=null;
		try {

			tempFile.deleteOnExit();
			fw=new FileWriter(tempFile.getAbsolutePath());
			fw.write(content);
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(e);
			return null;
		}
		finally{
			if(null!=fw)
				fw.close();
		}
		return tempFile;
	}

	/**
	 * Returns the caller's source on any miss. The same three checks also run inside
	 * pullFromCCSFile, so the fetch is reached only when both pass. On success the source is
	 * replaced by a reader over the temporary file.
	 */
	public static InputSource pullFromCCS(String fileName, InputSource source) throws Exception{
		if(!isCCSAvailaible()){
			return source;
		}
		if(!isModuleAllowedInCCS(fileName)){
			return source;
		}
		//modify Exclude conditions here
		if(excludeFile(fileName)){
			return source;
		}
		
		//pull file from ccs - return a reader on it
		File pulledFile = pullFromCCSFile(fileName);
		if(null==pulledFile){
			return source;
		}
		source = new InputSource( new FileReader(pulledFile));
		return source;
	}

	private static boolean isModuleAllowedInCCS(String fileName) {
		// Exact, case-sensitive match, unlike excludeFile, which ignores case.
		for(String setting:cfSettingsFiles){
			if(fileName.equals(setting)){
				return true;
			}
		}
		return false;
	}

	public static String getCurrentVersion(){
		return currentVersion;
	}
	/**
	 * The read path has the segments /neo/<cluster>/<load env>/<load version>/, and the caller
	 * appends the file name.
	 */
	private static String getReadServerURL(){

		String profile = getLoadEnvFrom();
		String version = loadVersionFrom;
		return "http://"+ccsServerIP+":"+ccsServerPort+"/neo/"+getClusterName()+"/"+profile+"/"+version+"/";
	}

	/**
	 * Starts a query string with "?", so it must get a URL that has none yet. Callers then add
	 * more parameters with "&". The values are inserted as they stand.
	 */
	private static String appendHostnamePort(String url) {
		url +="?";
		url += "hostname"+"="+hostname+"&";
		url += "hostport"+"="+hostPort+"&";
		url += "context"+"="+context;
		return url;
	}
	public static String getClusterName(){
		return ccsClusterName;
	}
	/**
	 * Unlike the read URL, this one holds both the current environment and the load environment:
	 * /neo/<cluster>/<env>/<load env>/<load version>/.
	 */
	private static String getWriteServerURL(){

		String env = getEnv();
		String loadedEnv = getLoadEnvFrom();
		String version = loadVersionFrom;
		return "http://"+ccsServerIP+":"+ccsServerPort+"/neo/"+getClusterName()+"/"+env+"/"+loadedEnv+"/"+version+"/";
	}
	/**
	 * Actions are addressed by cluster and current environment only, with no version segment.
	 */
	private static String getActionURL(){

		String env=getEnv();
		String version = loadVersionFrom;
		return "http://"+ccsServerIP+":"+ccsServerPort+"/action/"+getClusterName()+"/"+env+"/";
	}

	/**
	 * Saves with the class's own privileges; a failure is printed and not thrown.
	 */
	private static void storeCCSServerConfig() {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction(){
				public Object run() throws Exception {
					_storeCCSServerConfig();
					return null;
				}
			});
		}  catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the whole properties file with all thirteen fields, so every field must hold its
	 * current value before any setter calls this.
	 */
	private static void _storeCCSServerConfig() {

		File file = getCCSPropertiesFile();

		Properties props=new Properties();

		props.put("server", ccsServerIP);
		props.put("environment", ccsEnv);
		props.put("port", ccsServerPort+"");
		props.put("context", context);
		props.put("enabled", isCCSEnabled+"");
		props.put("clustername", ccsClusterName+"");
		props.put("loadenvfrom", loadEnvFrom+"");
		props.put("loadversionfrom", loadVersionFrom+"");
		props.put("currentversion", currentVersion);
		props.put("ccssecretkey", ccsSecretKey);
		props.put("hostname", hostname);
		props.put("hostport", hostPort);
		props.put("excludefiles", filesToBeExcluded);
		try (OutputStream stream = new FileOutputStream(file)) {
			props.store(stream, null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Resetting the cache before probing makes a changed server or port take effect at once.
		if(isCCSEnabled) {
			ccsCheckDone=false;
			isCCSRunning = false;
			isCCSRunning();
		}
	}

	private static File getCCSPropertiesFile() {
		File file = CFService.getFile("ccs"+File.separator+"ccs.properties");
		return file;
	}

	private static void init(){
		initClientConfig();
	}


	private static void initMulticast() {
		CFToCCSMulticastSender.startMulticastService();
	}

	/**
	 * A null argument uses the local host name. If that lookup fails, the method returns without
	 * saving anything.
	 */
	public static void initHostname(String hn){
		if(null==hn){
			InetAddress localHost = null;
			try {
				localHost = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return;
			}
			hostname = localHost.getHostName();
		}
		else{
			hostname=hn;
		}
		storeCCSServerConfig();
	}
	/**
	 * Sets the port only while none is known, unlike the no-argument overload, which overwrites it
	 * from the current request.
	 */
	public static void initHostport(int port){
		if(hostPort==null||hostPort.length()==0){
			hostPort=port+"";
			storeCCSServerConfig();
		}
	}

	public static void initContext(String ctx){
		if(context==null||context.length()==0){
			context=ctx;
			storeCCSServerConfig();
		}
	}

	/**
	 * Does nothing outside a request. Inside one it overwrites hostPort with the request's server
	 * port and saves.
	 */
	public static void initHostport(){
		if(FusionContext.getCurrent()!=null && FusionContext.getCurrent().getRequest()!=null){
			hostPort = FusionContext.getCurrent().getRequest().getServerPort()+"";
			storeCCSServerConfig();
		}
	}

	public static String getHostport(){
		return hostPort;
	}

	/**
	 * A missing file disables the client. Each property overrides its default only when present. A
	 * non-numeric port throws inside the try, is logged, and leaves every later property unread.
	 */
	private static void initClientConfig() {
		File file = getCCSPropertiesFile();

		if(null==file || !file.exists()){
			isCCSEnabled=false;
			return;
		}
		String ccsinfo= file.getAbsolutePath();
		if(!new File(ccsinfo).exists()){
			CFLogs.SERVER_LOG.warn("Could not find : "+ccsinfo);
			return;
		}

		try(DataInputStream input = new DataInputStream(new FileInputStream(ccsinfo))){
			Properties _props=new Properties();
			_props.load(input);

			// Boolean.valueOf gives true only for "true" in any case; any other text disables the
			// client.
			if(_props.getProperty("enabled")!=null)
				isCCSEnabled=Boolean.valueOf(_props.getProperty("enabled"));
			if(_props.getProperty("server")!=null)
				ccsServerIP=_props.getProperty("server");
			if(_props.getProperty("clustername")!=null)
				ccsClusterName=_props.getProperty("clustername");
			if(_props.getProperty("excludefiles")!=null)
				filesToBeExcluded=_props.getProperty("excludefiles");
			if(_props.getProperty("port")!=null)
				ccsServerPort=Integer.valueOf(_props.getProperty("port"));
			if(_props.getProperty("currentversion")!=null)
				currentVersion=_props.getProperty("currentversion");
			if(_props.getProperty("environment")!=null)
				ccsEnv=_props.getProperty("environment");
			if(_props.getProperty("context")!=null)
				context=_props.getProperty("context");
			if(_props.getProperty("loadenvfrom")!=null)
				loadEnvFrom=_props.getProperty("loadenvfrom");
			if(_props.getProperty("loadversionfrom")!=null)
				loadVersionFrom=_props.getProperty("loadversionfrom");
			if(_props.getProperty("ccssecretkey")!=null)
				ccsSecretKey = _props.getProperty("ccssecretkey");
			if(_props.getProperty("hostname")!=null)
				hostname=_props.getProperty("hostname");
			if(_props.getProperty("hostport")!=null)
				hostPort=_props.getProperty("hostport");
			// each of these saves the settings: only once all of them are read
			if(_props.getProperty("ccssecretkey")==null || ccsSecretKey.length()==0)
				generateSecretKey();
			// With null, initHostname resolves the local host name and saves.
			if(_props.getProperty("hostname")==null)
				initHostname(null);
			// Has an effect only when a current request exists.
			if(_props.getProperty("hostport")==null)
				initHostport();
		}
		catch(Exception e){
			CFLogs.SERVER_LOG.error(e);
		}
	}

	/**
	 * Persists right away, so the same key is reused on later starts.
	 */
	private static void generateSecretKey(){
		ccsSecretKey = UUID.randomUUID().toString();
		storeCCSServerConfig();
	}

	/**
	 * Only a body of exactly "OK" sets isCCSRunning. Any other body returns false without clearing
	 * the flag. The finally block marks the check done whatever the outcome, including an
	 * exception.
	 */
	public static boolean isCCSRunning(){
		String url=getHealthURL();

		url = appendMetadata(url);
		HttpGet get = new HttpGet(url);
		String content = "";
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(get)) {
			content = EntityUtils.toString(response.getEntity());
			if(content.equals("OK")) {
				isCCSRunning=true;
				return true;
			}
		} catch (Exception ex) {
			CFLogs.SERVER_LOG.error(RB.getString(CentralConfigClientUtil.class,"CCS.server.not.running",url,ex.toString()),ex);
			return false;
		}
		finally{
			ccsCheckDone=true;
		}
		return false;
	}

	/**
	 * Decision order: disabled returns false; cached running returns true with no request; a
	 * completed check that failed returns false; otherwise it probes once. For example, after one
	 * failed probe every later call returns false until something clears ccsCheckDone.
	 */
	public static boolean isCCSAvailaible(){
		if(!isCCSEnabled){
			return false;
		}
		if(isCCSRunning){
			return true;
		}
		if(ccsCheckDone){
			return false;
		}
		isCCSRunning=isCCSRunning();
		if(!isCCSRunning){
			CFLogs.SERVER_LOG.error(RB.getString(CentralConfigClientUtil.class,"CCS.server.not.accessible",getHealthURL()));
		}
		return isCCSRunning;
	}

	private static String getHealthURL() {
		return "http://"+ccsServerIP+":"+ccsServerPort+"/health/";
	}

	/**
	 * Joins the properties as key=value lines in keySet iteration order. The file name itself is
	 * passed as the key, with null value and oldValue.
	 */
	public static void pushToCCS(String fileName, Properties props) throws Exception{

		String data = "";
		for(Object key:props.keySet()){
			data+=key+"="+props.getProperty(key.toString())+System.lineSeparator();

		}
		pushToCCS(fileName, data,fileName,  null,  null);
	}
	/**
	 * Builds the same key=value text but forwards the caller's key, value and oldValue, so the
	 * local-setting and misc checks apply to that key.
	 */
	public static void pushToCCS(String fileName, Properties props,Object key, Object value, Object oldValue) throws Exception {

		String data = "";
		for(Object k:props.keySet()){
			data+=k+"="+props.getProperty(k.toString())+System.lineSeparator();

		}
		pushToCCS(fileName, data,key,  value,  oldValue); 
	}

	/**
	 * Stamps the file's modification time before reading it, then sends the full text with no key.
	 */
	public static void pushToCCS(File file) throws Exception{
		modifyFileMetadata(file);
		Path path = Paths.get(file.getAbsolutePath());
		String data = Files.readString(path);
		pushToCCS(file.getName(), data, null, null, null);
	}

	public static void pushToCCS(File file, Object key, Object value, Object oldValue) throws Exception {
		modifyFileMetadata(file);
		Path path = Paths.get(file.getAbsolutePath());
		String data = Files.readString(path);
		pushToCCS(file.getName(), data, key, value, oldValue);
	}

	public static void pushToCCS(File file, String data, Object key, Object value, Object oldValue) throws Exception {
		pushToCCS(file.getName(), data, key, value, oldValue);
	}
	/**
	 * Rounds the current time down to a multiple of 10,000 ms by replacing the last four digits
	 * with zeros, for example 123456789 becomes 123450000. It only does this while the server is
	 * available.
	 */
	public static void _modifyFileMetadata(File file) {

		if(!isCCSAvailaible()){
			return;
		}
		String ct = System.currentTimeMillis()+"";
		ct = ct.substring(0,ct.length()-4)+"0000";
		file.setLastModified(Long.valueOf(ct));
	}
	/**
	 * Wraps the timestamp change in a privileged action; a failure is printed, not thrown.
	 */
	public static void modifyFileMetadata(final File file) {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction(){
				public Object run() throws Exception {
					_modifyFileMetadata(file);
					return null;
				}
			});
		}  catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the action name as the URL-encoded action parameter and the payload as the form field
	 * "data". All three timeouts are 10 seconds. The reply is printed to standard output. A
	 * failure resets the health cache.
	 */
	public static void pushActionToCCS(String action, String param) throws Exception{

		if(!isCCSAvailaible()){
			return;
		}

		String username = getUsername();
		String key = action;
		if(key!=null)
			key = URLEncoder.encode(key);

		String url=getActionURL();
		url = appendMetadata(url);
		// Relies on appendMetadata having already opened the query string.
		url+="&"+"serverid"+"="+ServiceBase.serverId;
		url+="&username="+(username!=null?URLEncoder.encode(username):username)+"&action="+key+"&"+"carmigrationstarted"+"="+carMigrationStarted;
		HttpPost post = new HttpPost(url);

		List <NameValuePair> urlParameters = new ArrayList<>();
		urlParameters.add(new BasicNameValuePair("data", param));
		post.setEntity(new UrlEncodedFormEntity(urlParameters));
		RequestConfig.Builder config = RequestConfig.custom();
		post.setConfig(config.setConnectTimeout(10000).setConnectionRequestTimeout(10000).setSocketTimeout(10000).build());

		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post)) {
			String s = EntityUtils.toString(response.getEntity());
			System.out.println(s);
		} catch (Exception e) {
			e.printStackTrace();
			ccsCheckDone=false;
			isCCSRunning=false;
			return;
		}
	}


	/**
	 * The main write path. Guards run in this order: available, whitelisted, local setting, misc
	 * setting, excluded. Any of them ends the call silently. The reply body is a version string
	 * that decides whether the loaded version changes.
	 */
	public static void pushToCCS(String fileName, String data, Object key, Object value, Object oldValue) throws Exception {
		if(!isCCSAvailaible()){
			return;
		}
		if(!isModuleAllowedInCCS(fileName)){
			return;
		}

		if(isLocalSetting(fileName,key, value)){
			return;
		}
		if(handleMiscSettings(key, oldValue)){
			return;
		}

		if(excludeFile(fileName)){
			return;
		}

		String username = getUsername();
		// A non-null key must be a String here, because it is cast before encoding.
		if(key!=null)
			key = URLEncoder.encode((String)key);


		String url=getWriteServerURL()+fileName;
		url = appendMetadata(url);
		url+="&"+"serverid"+"="+ServiceBase.serverId;
		url+="&username="+(username!=null?URLEncoder.encode(username):username)+"&key="+key+"&"+"carmigrationstarted"+"="+carMigrationStarted;
		HttpPost post = new HttpPost(url);

		List <NameValuePair> urlParameters = new ArrayList<>();
		urlParameters.add(new BasicNameValuePair("data", data));
		// String.valueOf turns a null value into the text "null", which is what the file-only
		// overloads send.
		urlParameters.add(new BasicNameValuePair("value", String.valueOf(value)));
		urlParameters.add(new BasicNameValuePair("oldvalue", String.valueOf(oldValue)));
		post.setEntity(new UrlEncodedFormEntity(urlParameters));
		RequestConfig.Builder config = RequestConfig.custom();
		post.setConfig(config.setConnectTimeout(10000).setConnectionRequestTimeout(10000).setSocketTimeout(10000).build());

		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post)) {
			String version = EntityUtils.toString(response.getEntity());
			// A reply of "-2" leaves every version field and the properties file unchanged.
			if(version.equals("-2")){
				return;
			}
			latestVersion = version;
			//if the version the server is pulling from has changed, update config parameters and reload modules 
			if(!loadVersionFrom.equals(latestVersion) || !ccsEnv.equals(loadEnvFrom)) {
				currentVersion = latestVersion;
				loadVersionFrom=currentVersion;
				loadEnvFrom=ccsEnv;
				loadVersion(loadVersionFrom, loadEnvFrom);
			}
			//else only update currentversion parameter - no need to reload module
			currentVersion = latestVersion;
			// Saves the new version, and when enabled this also probes the server again.
			storeCCSServerConfig();
		} catch (Exception e) {
			e.printStackTrace();
			ccsCheckDone=false;
			isCCSRunning=false;
			return;
		}
	}
	/**
	 * True in three cases: the value names an existing file path; the key contains "password" in
	 * any case; or the key appears as a substring of the file's localSettingsMap entry, ignoring
	 * case. For example, the key "logDirectory" in neo-logging.xml returns true.
	 */
	private static boolean isLocalSetting(String fileName,Object key,Object value){
		if(null!=value && value instanceof String && new File((String)value).exists()){
			return true;
		}
		if(!(key instanceof String)){
			return false;
		}

		if(isPassword((String)key)){
			return true;
		}

		String ls= localSettingsMap.get(fileName);
		if(null==ls || key==null)return false;
		return ls.toLowerCase().contains(((String)key).toLowerCase());
	}

	private static boolean isPassword(String key) {
		return key!=null && key.toLowerCase().contains("password");
	}

	/**
	 * Blocks a zero pool size, given as an Integer or a Double, for the two cloud-services keys,
	 * and an empty CFFormScriptSrc. Other keys always pass.
	 */
	private static boolean handleMiscSettings(Object key, Object value) {
		if(key==null)return false;
		if(!(key instanceof String)){
			return false;
		}
		String sKey = (String)key;

		if(sKey.equals("corePoolSizeCloudServices") || sKey.equals("maxPoolSizeCloudServices") ){
			if(value!=null && value instanceof Integer){
				if(((Integer)value).intValue()==0){
					return true;
				}
			}
			if(value!=null && value instanceof Double){
				if( ((Double)value).doubleValue()==0){
					return true;
				}
			}
		}
		if(sKey.equals("CFFormScriptSrc") && value!=null && value instanceof String && ((String)value).equals("")){
			return true;
		}
		return false;
	}

	private static boolean excludeFile(String fileName) {
		// Entries are not trimmed, so "a.xml, b.xml" matches "a.xml" and " b.xml" but not "b.xml".
		String files[] = filesToBeExcluded.split(",");
		for (String file: files) {
			if (file.equalsIgnoreCase(fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty string, not null, when there is no current context or secure table.
	 */
	private static String getUsername() {
		if(FusionContext.getCurrent()!=null && FusionContext.getCurrent().getSecureTable()!=null){
			return FusionContext.getCurrent().getSecureTable().getUserName();
		}
		return "";
	}

	public static void loadVersion(String version, String env) {
		loadVersion(version, env, false);

	}

	/**
	 * Without force, it returns when both version and environment already match. Otherwise it
	 * records them, saves, and calls CentralConfigRefreshServlet.reloadAllModules.
	 */
	public static void loadVersion(String version, String env, boolean force) {
		if(!force && version.equals(loadVersionFrom) && loadEnvFrom.equals(env)) {
			return;
		}
		loadVersionFrom = version;
		loadEnvFrom=env;
		storeCCSServerConfig();
		CentralConfigRefreshServlet.reloadAllModules();

	}

	/**
	 * Returns "0" when the server is unavailable. On a request failure it returns the cached
	 * latestVersion field, because the local variable of the same name exists only inside the try.
	 */
	public static String getLatestVersion(){

		//		Get latest version
		if(!isCCSAvailaible()){
			return "0";
		}
		String url = "http://"+ccsServerIP+":"+ccsServerPort+"/latestversion/"+getClusterName()+"/"+getEnv();
		url = appendMetadata(url);
		HttpPost post = new HttpPost(url);
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post)) {
			String latestVersion = EntityUtils.toString(response.getEntity());
			return latestVersion;
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
		return latestVersion;
	}

	/**
	 * Currently adds only the host parameters; every request URL passes through here.
	 */
	private static String appendMetadata(String url) {
		url = appendHostnamePort(url);
		return url;
	}

	/**
	 * Expects a JSON object that maps each environment to an array of versions, and flattens each
	 * array into a comma string, for example ["1","2"] becomes "1,2". Returns an empty struct when
	 * unavailable and null when the request or parsing fails.
	 */
	public static Struct getEnvVersions() {
		Struct struct = new Struct();
		if(!isCCSAvailaible()){
			return struct;
		}
		String url = "http://"+ccsServerIP+":"+ccsServerPort+"/env/versions/"+getClusterName();
		url = appendMetadata(url);
		HttpGet post = new HttpGet(url);
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post)) {
			String envVersions = EntityUtils.toString(response.getEntity());
			JsonObject jObj = new JsonObject(envVersions);
			Iterator<?> keys = jObj.keys();
			while(keys.hasNext()) {
				String key = (String) keys.next();
				JsonArray jAry = jObj.getJsonArray(key);
				String versions = "";
				for(int i=0;i<jAry.length();i++) {
					String v = jAry.getString(i);
					versions+=v+",";
				}
				if(versions.endsWith(",")) {
					versions = versions.substring(0,versions.length()-1);
				}
				struct.put(key, versions);
			}
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
			return null;
		}
		return struct;
	}


	/**
	 * An empty string means the request failed.
	 */
	public static String getAvailableVersions() {
		Struct struct = getEnvVersions();
		if(null==struct)return "";
		return (String) struct.get(getEnv());
	}

	/**
	 * Returns the server's JSON as parsed; null when unavailable or on any failure.
	 */
	public static JsonObject getVersionHistory() {
		if(!isCCSAvailaible()){
			return null;
		}
		String url = "http://"+ccsServerIP+":"+ccsServerPort+"/versions/"+getClusterName()+"/"+getEnv();
		url = appendMetadata(url);
		HttpGet post = new HttpGet(url);
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post)) {
			String versionHistory = EntityUtils.toString(response.getEntity());
			JsonObject jObj = new JsonObject(versionHistory);
			return jObj;
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
		return null;
	}


	/**
	 * Rejects the current version, or the loaded version while it belongs to the current
	 * environment, by throwing a RuntimeException. When the current version is "-1", the latest
	 * version from the server is compared instead. Delete failures are only logged.
	 */
	public static void deleteVersion(String version) {
		if(!isCCSAvailaible()){
			return ;
		}
		String cv = getCurrentVersion();
		if(cv.equals("-1")) {
			cv = getLatestVersion();
		}
		if(cv.equals(version) || (getLoadVersionFrom().equals(version) && getLoadEnvFrom().equals(getEnv()))) {
			throw new RuntimeException("Current version can not be deleted");
		}
		String url = "http://"+ccsServerIP+":"+ccsServerPort+"/versions/"+getClusterName()+"/"+getEnv()+"/"+version;
		url = appendMetadata(url);
		HttpDelete post = new HttpDelete(url);
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post)) {
			EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}

	/**
	 * When the server is unavailable, the service is saved at once. Otherwise the save runs once,
	 * 20 seconds later, on the Swing timer thread, and its errors are logged.
	 */
	public static void delayStore(final ServiceBase service) {
		if(!isCCSAvailaible()) {
			try {
				service.store(false);
			} catch (ServiceException e) {
				CFLogs.SERVER_LOG.error(e);
			}
			return;
		}
		
		Timer timer = new Timer(20000, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				try {
					service.store(false);
				} catch (ServiceException e) {
					CFLogs.SERVER_LOG.error(e);
				}

			}
		});
		timer.setRepeats(false);
		timer.start();
	}
	/**
	 * Saving probes the new server when enabled. ccsCheckDone is then cleared, so the next
	 * availability check probes again.
	 */
	public static void setServer(String server) {
		if(ccsServerIP.equals(server)) {
			return;
		}
		ccsServerIP=server;
		storeCCSServerConfig();
		ccsCheckDone=false;
	}

	/**
	 * An instance method, although it changes static state shared by all callers. A changed
	 * cluster also reloads all modules.
	 */
	public void setClusterName(String cluster) {
		if(ccsClusterName.equals(cluster)) {
			return;
		}
		ccsClusterName=cluster;
		storeCCSServerConfig();
		ccsCheckDone=false;
		CentralConfigRefreshServlet.reloadAllModules();
	}

	/**
	 * A changed environment is saved and reloads all modules; the health cache is kept.
	 */
	public void setEnv(String env) {
		if(ccsEnv.equals(env)) {
			return;
		}
		ccsEnv=env;
		storeCCSServerConfig();
		CentralConfigRefreshServlet.reloadAllModules();
	}

	public static void setPort(String port) {
		// A non-numeric port throws NumberFormatException before any state changes.
		int portLocal = Integer.valueOf(port);
		if(portLocal==ccsServerPort) {
			return;
		}

		ccsServerPort=portLocal;
		storeCCSServerConfig();
		ccsCheckDone=false;
	}
	/**
	 * Any value except "false" first checks registration, which may throw
	 * NodeNotRegisteredException or CCSNotReachableException. "push" enables and uploads the local
	 * files. Other values go through Boolean.valueOf, so "yes" passes the check and is then read
	 * as false.
	 */
	public static void setEnabled(String enabled) {
		if(!enabled.equalsIgnoreCase("false")) {
			checkIfRegisteredWithCCS(); 
		}
		if(enabled.equalsIgnoreCase("push")) {
			setEnabledAndPush();
			return;
		}
		boolean enabledLocal = Boolean.valueOf(enabled);
		if(isCCSEnabled==enabledLocal) {
			return;
		}
		isCCSEnabled=enabledLocal;
		if(isCCSEnabled)
			startCFConfigFilesWatcher();
		else
			stopCFConfigFilesWatcher();

		storeCCSServerConfig();
		// Forced, so modules reload even though the version and environment are unchanged.
		loadVersion(loadVersionFrom, loadEnvFrom, true);
	}

	/**
	 * Reads each whitelisted file from the runtime lib directory, skips missing ones, and pushes
	 * each with the key "push". pushToCCS still applies its own guards to each file.
	 */
	public static void pushLocalToCCS() throws Exception {
		for(String neoFile:cfSettingsFiles) {
			neoFile = ServiceFactory.getRuntimeService().getLibDir()+File.separator+neoFile;
			File file = new File(neoFile);
			if(!file.exists()) {
				continue;
			}
			Path path = Paths.get(file.getAbsolutePath());
			String data = Files.readString(path);
			pushToCCS(file.getName(), data, "push", "", "");
		}
	}

	/**
	 * Does nothing if already enabled. Otherwise the watcher starts and the settings are saved
	 * before the upload; upload errors are logged.
	 */
	public static void setEnabledAndPush() {
		if(isCCSEnabled) {
			return;
		}
		isCCSEnabled=true;
		startCFConfigFilesWatcher();

		storeCCSServerConfig();
		try {
			pushLocalToCCS();
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}

	public static void restartServer() {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					_restartServer();
					return null;
				}
			});
		}  catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
	}
	/**
	 * A backslash separator selects the Windows launcher bin executable with .exe; other systems
	 * build the command from bin/jvm.config. The started process is not waited on, and any
	 * Throwable is logged.
	 */
	public static void _restartServer() {
		String directory = ServiceFactory.getRuntimeService().getRootDir();
		try {
			String executablePath = directory + File.separator + "bin";
			String executable = executablePath + File.separator + "coldfusion";
			if (File.separatorChar == '\\') {
				executable += ".exe";
				ProcessBuilder processBuilder = new ProcessBuilder(executable, "restart");
				processBuilder.directory(new File(executablePath));
				processBuilder.start();
			} else {
				String jvmConfig = directory+File.separator+"bin"+File.separator+"jvm.config";
				ProcessBuilder processBuilder = new ProcessBuilder(ProcessServer.LinuxCommandUtils.getCommand(jvmConfig, directory, "restart"));
				processBuilder.directory(new File(executablePath));
				processBuilder.start();
			}
		} catch (Throwable t) {
			CFLogs.SERVER_LOG.error(t);
		}

	}
	/**
	 * A body of "notregistered" throws NodeNotRegisteredException. An IOException becomes
	 * CCSNotReachableException. Any other body, including "OK", returns normally.
	 */
	private static void checkIfRegisteredWithCCS() {
		String url=getHealthURL();

		url = appendMetadata(url);
		HttpGet get = new HttpGet(url);
		String content = "";
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(get)) {
			content = EntityUtils.toString(response.getEntity());
			if(content.equals("notregistered")) {
				throw new NodeNotRegisteredException();
			}
		} catch (IOException e) {
			throw new CCSNotReachableException();
		}
	}

	/**
	 * Reading the server also refreshes hostPort from the current request, if there is one.
	 */
	public static String getServer(){
		initHostport();
		return ccsServerIP;
	}
	public static String getEnv() {

		return ccsEnv;
	}

	public static String getLoadEnvFrom() {
		return loadEnvFrom;
	}

	public static void setLoadEnvFrom(String env) {
		loadEnvFrom = env;
	}

	public static String getLoadVersionFrom() {
		return loadVersionFrom;
	}

	public static void setLoadVersionFrom(String version) {
		loadVersionFrom = version;
	}

	/**
	 * Merges the server's environments with three fixed names; the set removes duplicates, and the
	 * array order is not defined.
	 */
	public static String[] getEnvs() {
		Struct envVersions = getEnvVersions();
		Set<String> envsSet = new HashSet<String>();
		// getEnvVersions returns null when the CCS request fails
		if(envVersions!=null) {
			Set<String> envs = envVersions.keySet();
			envsSet.addAll(envs);
		}
		envsSet.add("development");
		envsSet.add("beta");
		envsSet.add("production");

		return envsSet.toArray(new String[envsSet.size()]);
	}

	public static int getPort() {

		return ccsServerPort;
	}
	public static String getHostName() {
		return hostname;
	}

	public static boolean isEnabled() {
		return isCCSEnabled;
	}
	public static String getSecretKey() {
		return ccsSecretKey;
	}
	/**
	 * Marker types with no members, thrown by checkIfRegisteredWithCCS.
	 */
	public static class NodeNotRegisteredException extends CacheException{};
	public static class CCSNotReachableException extends CacheException{};

	public static boolean isCCSEnbledButNotRunning() {
		boolean isCCSEnabled = CentralConfigClientUtil.isEnabled();
		if(isCCSEnabled) {
			boolean isCCSRunning = CentralConfigClientUtil.isCCSAvailaible();
			return !isCCSRunning;
		}
		return false;
	}
	/**
	 * Returns the node report text; an empty string means unavailable or an empty body. An
	 * IOException becomes a RuntimeException.
	 */
	public static String isAnyNodeDown() {
		if(!isCCSAvailaible()){
			return "";
		}
		
		
		String url=getHealthURL()+"nodes";
		url = appendMetadata(url);
		HttpGet get = new HttpGet(url);
		String content = "";
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(get)) {
			content = EntityUtils.toString(response.getEntity());
			if(content.length()>0) {
				return content;
			}
		} catch (IOException e) {
			throw new RuntimeException("CCS server is not reachable.");
		}
		return "";
	}
	/**
	 * Sets the cached status directly and marks the check done, so isCCSAvailaible trusts it
	 * without probing. A watcher starts only if the client is also enabled.
	 */
	public static void setCCSServerStatus(boolean running) {
		if(running){
			isCCSRunning=true;
			startCFConfigFilesWatcher();
		}
		else{
			isCCSRunning=false;
			stopCFConfigFilesWatcher();
		}
		ccsCheckDone=true;
	}
	
	public static void startCFConfigFilesWatcher() {
		// The null check keeps a second watcher from starting.
		if(!isCCSAvailaible() || watcherThread!=null)return;
		CFConfigFilesWatcher watcher = new CFConfigFilesWatcher();
		watcherThread = new Thread(watcher);
		watcherThread.start();
	}
	
	/**
	 * Interrupt only signals the thread; the field is cleared at once, so a new watcher may start
	 * before the old one ends.
	 */
	public static void stopCFConfigFilesWatcher() {
		if(watcherThread!=null) {
			watcherThread.interrupt();
		}
		watcherThread=null;
	}

	static{
		// init() runs before cfSettingsFiles and localSettingsMap are created, so nothing reached
		// from it may use them.
		init();
			
		cfSettingsFiles = new HashSet<>();
		cfSettingsFiles.add("neo-security.xml");
		cfSettingsFiles.add("cache.ccf");
		cfSettingsFiles.add("jvm.config");
		cfSettingsFiles.add("memcachedcache.properties");
		cfSettingsFiles.add("neo_updates.xml");

		cfSettingsFiles.add("neo-clientstore.xml");
		cfSettingsFiles.add("neo-cloud-config.xml");
		cfSettingsFiles.add("neo-comobjmap.xml");
		cfSettingsFiles.add("neo-datasource.xml");
		cfSettingsFiles.add("neo-debug.xml");
		cfSettingsFiles.add("neo-document.xml");
		cfSettingsFiles.add("neo-dotnet.xml");
		cfSettingsFiles.add("neo-drivers.xml");
		cfSettingsFiles.add("neo-event.xml");
		cfSettingsFiles.add("neo-graphing.xml");
		cfSettingsFiles.add("neo-jaxrs.xml");
		cfSettingsFiles.add("neo-logging.xml");
		cfSettingsFiles.add("neo-mail.xml");
		cfSettingsFiles.add("neo-metric.xml");
		cfSettingsFiles.add("neo-monitoring.xml");
		cfSettingsFiles.add("neo-nosql-datasource.xml");
		cfSettingsFiles.add("neo-probe.xml");
		cfSettingsFiles.add("neo-registry.xml");
		cfSettingsFiles.add("neo-runtime.xml");
		cfSettingsFiles.add("neo-saml.xml");
		cfSettingsFiles.add("neo-search.xml");
		cfSettingsFiles.add("neo-secureprofile.xml");
		cfSettingsFiles.add("neo-solr.xml");
		cfSettingsFiles.add("neo-watch.xml");
		cfSettingsFiles.add("neo-websocket.xml");
		cfSettingsFiles.add("neo-xmlrpc.xml");
		cfSettingsFiles.add("rediscache.properties");
		cfSettingsFiles.add("quartz.properties");
		cfSettingsFiles.add("license.properties");
		cfSettingsFiles.add("neo-graphql-config.xml");
		
		// Values are matched by substring against keys in isLocalSetting, so one entry may cover
		// several key names.
		localSettingsMap = new HashMap<>();
		localSettingsMap.put("neo-logging.xml", "logDirectory");
		localSettingsMap.put("neo-runtime.xml", "ORMSearchIndexDirectory,CFFormScriptSrc");
		localSettingsMap.put("neo-security.xml", "admin.userid.root.salt");
		localSettingsMap.put("neo-mail.xml", "password");
		localSettingsMap.put("neo-websocket.xml", "keystorePassword");

	};
}
