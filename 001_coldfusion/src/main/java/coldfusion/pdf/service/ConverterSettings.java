/*
 * Process-wide configuration for the conversion services, reached through the lazily created
 * getInstance. The constructor sets defaults for service counts, idle timeout, per-service
 * conversion limit, port range, waiting-queue size and queue timeout; the other values stay null
 * or false until set. Several setters are aliases that forward to the main ones, so both names
 * change the same field.
 */
package coldfusion.pdf.service;

public final class ConverterSettings
{

	private int minService;
	private int maxService;
	private int idleServiceTimeout;
	private int maxConversionsPerService;
	private int startPort;
	private int endPort;
	private int waitingQueueSize;
	private int queueTimeout;
	private String serverHost;
	private String webkitHome;
	private String calveNiaHome;
	private boolean serviceReuseEnabled;
	private String tempDirectory;
	private String serverPath;
	private boolean loggingEnabled;
	private String maxMemoryUsage;
	private String userFontPath;
	private String javaScriptDebugMode;
	private String resourceFontPath;
	private String systemFontPath;
	private static ConverterSettings instance;

	private ConverterSettings()
	{
		setMinService(1);
		setMaxService(2);
		setIdleServiceTimeout(600000);
		setMaxConversionsPerService(1000);
		setStartPort(1600);
		setEndPort(1650);
		setWaitingQueueSize(10);
		// Passed as seconds: 300 is stored as 300000 milliseconds.
		setQueueTimeout(300);
	}

	public static ConverterSettings getInstance()
	{
		// The instance is created on the first call and the same object is returned afterwards, so
		// every caller reads and changes one shared set of settings.
		if (instance == null)
		{
			instance = new ConverterSettings();
		}
		return instance;
	}

	public void setMinService(int minService)
	{
		this.minService = minService;
	}
	
	public void setTempDirectory(String path)
	{
		this.tempDirectory = path;
	}

	public int getMinService()
	{
		return minService;
	}

	public void setMaxService(int value)
	{
		maxService = value;
	}

	public int getMaxService()
	{
		return maxService;
	}

	public void setIdleServiceTimeout(int value)
	{
		idleServiceTimeout = value;
	}

	public int getIdleServiceTimeout()
	{
		return idleServiceTimeout;
	}

	public void setMaxConversionsPerService(int value)
	{
		maxConversionsPerService = value;
	}

	public int getMaxConversionsPerService()
	{
		return maxConversionsPerService;
	}

	public void setServerHost(String value)
	{
		serverHost = value;
	}

	public String getServerHost()
	{
		return serverHost;
	}

	public void setWebkitHome(String webkitHome) 
	{
		this.webkitHome = webkitHome;
	}

	public String getWebkitHome() 
	{
		return webkitHome;
	}

	public void setCalveNiaHome(String calveNiaHome) 
	{
		this.calveNiaHome = calveNiaHome;
	}

	public String getCalveNiaHome() 
	{
		return calveNiaHome;
	}

	public void setStartPort(int startPort)
	{
		this.startPort = startPort;
	}

	public int getStartPort()
	{
		return startPort;
	}

	public void setEndPort(int endPort)
	{
		this.endPort = endPort;
	}

	public int getEndPort()
	{
		return endPort;
	}

	public void setWaitingQueueSize(int waitingQueueSize)
	{
		this.waitingQueueSize = waitingQueueSize;
	}

	public int getWaitingQueueSize()
	{
		return waitingQueueSize;
	}

	public void setQueueTimeout(int seconds)
	{
		// Stored in milliseconds using int arithmetic, e.g. 45 becomes 45000; inputs above 2147483
		// seconds overflow the int.
		this.queueTimeout = seconds * 1000;
	}

	/**
	 * Returns milliseconds, although the setters take seconds.
	 */
	public long getQueueTimeout()
	{
		return queueTimeout;
	}

	public void enableServiceReuse()
	{
		this.serviceReuseEnabled = true;
	}

	public boolean isServiceReuseEnabled()
	{
		return serviceReuseEnabled;
	}

	public String getTempDirectory()
	{
		return tempDirectory;
	}

	public String getServerPath()
	{
		return serverPath;
	}

	public void setServerPath(String serverPath)
	{
		this.serverPath = serverPath;
	}

	/**
	 * Alias for setStartPort; ExternalProcessService scans from startPort to endPort inclusive, so
	 * the defaults 1600 and 1650 give 51 candidate ports.
	 */
	public void setStartScanPort(int value)
	{
		setStartPort(value);
	}

	public void setEndScanPort(int value)
	{
		setEndPort(value);
	}

	/**
	 * Alias for setQueueTimeout, so the same seconds-to-milliseconds conversion applies and
	 * getConversionTimeout reads the same value.
	 */
	public void setTimeout(int seconds)
	{
		setQueueTimeout(seconds);
	}

	public long getConversionTimeout()
	{
		return getQueueTimeout();
	}

	public void enableLogging()
	{
		loggingEnabled = true;
	}

	public void setMaxMemoryUsage(String bytes)
	{
		maxMemoryUsage = bytes;
	}

	public void setUserFontPath(String path)
	{
		userFontPath = path;
	}

	public void setJavaScriptDebugMode(String mode)
	{
		javaScriptDebugMode = mode;
	}

	public void setResourceFontPath(String path)
	{
		resourceFontPath = path;
	}

	public void setSystemFontPath(String path)
	{
		systemFontPath = path;
	}
}
