package coldfusion.pdf.service;

public final class ConverterSettings
{

	private int serviceCount;
	private int maxPoolSize;
	private int processTimeout;
	private int retryDelay;
	private int startPort;
	private int endPort;
	private int maxConnections;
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
		setServiceCount(1);
		setMaxPoolSize(2);
		setProcessTimeout(600000);
		setRetryDelay(1000);
		setStartPort(1600);
		setEndPort(1650);
		setMaxConnections(10);
		setQueueTimeout(300);
	}

	public static ConverterSettings getInstance()
	{
		if (instance == null)
		{
			instance = new ConverterSettings();
		}
		return instance;
	}

	public void setServiceCount(int serviceCount)
	{
		this.serviceCount = serviceCount;
	}
	
	public void setTempDirectory(String path)
	{
		this.tempDirectory = path;
	}

	public int getServiceCount()
	{
		return serviceCount;
	}

	public void setMaxPoolSize(int value)
	{
		maxPoolSize = value;
	}

	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}

	public void setProcessTimeout(int value)
	{
		processTimeout = value;
	}

	public int getProcessTimeout()
	{
		return processTimeout;
	}

	public void setRetryDelay(int value)
	{
		retryDelay = value;
	}

	public int getRetryDelay()
	{
		return retryDelay;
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

	public void setMaxConnections(int maxConnections)
	{
		this.maxConnections = maxConnections;
	}

	public int getMaxConnections()
	{
		return maxConnections;
	}

	public void setQueueTimeout(int seconds)
	{
		this.queueTimeout = seconds * 1000;
	}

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

	public void setMinService(int value)
	{
		setServiceCount(value);
	}

	public void setMaxService(int value)
	{
		setMaxPoolSize(value);
	}

	public void setIdleServiceTimeout(int value)
	{
		setProcessTimeout(value);
	}

	public void setMaxConversionsPerService(int value)
	{
		setRetryDelay(value);
	}

	public void setStartScanPort(int value)
	{
		setStartPort(value);
	}

	public void setEndScanPort(int value)
	{
		setEndPort(value);
	}

	public void setWaitingQueueSize(int value)
	{
		setMaxConnections(value);
	}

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
