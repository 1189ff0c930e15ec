package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

/**
 * Base of the "webkit" engine manager: a pool of external converter processes fed by the waiting queue.
 */
public abstract class AbstractPdfService implements Converter
{
	protected ConverterSettings settings = ConverterSettings.getInstance();
	protected ServicePool servicePool;
	private TaskDispatcher dispatcher;
	private Thread dispatcherThread;

	/** Directory of the converter executable, or null when it is missing. */
	protected abstract String getInstallDir();

	/** Path of the conversion log file, or null. */
	protected abstract String getLogFilePath();

	protected void initialize(String servletRoot) throws PDFConversionException
	{
		String logFile = getLogFilePath();
		if (logFile != null)
		{
			try
			{
				PdfLogger.initFileLogging(logFile);
			}
			catch (IOException e)
			{
				System.out.println("Error Initializing log file");
			}
		}
		settings.setTempDirectory(System.getProperty("java.io.tmpdir"));
		PdfKeyStore.loadPublicKey(servletRoot);
		servicePool = ServicePoolManager.getInstance().registerPool("webkit", this);
		for (ConversionService service : servicePool.getServices())
		{
			try
			{
				service.sendConfig(PdfUtils.buildInitialiseXml(settings));
			}
			catch (PDFConversionException e)
			{
				PdfLogger.log(Level.SEVERE, e.getErrorCode());
			}
			if (service.getStatus() == 2)
			{
				service.setStatus(3);
			}
			else
			{
				servicePool.removeService(service);
			}
		}
		ConversionQueue queue = WaitingQueueRegistry.getInstance().getQueue("webkit");
		queue.setConverter(this);
		dispatcher = TaskDispatcher.create(queue);
		dispatcherThread = new Thread(dispatcher);
		dispatcherThread.setName("WebkitThread");
		dispatcherThread.start();
	}

	/**
	 * Converts on the given service, then hands the service back to the idle queue unless it timed out,
	 * cannot be reached or its process has ended (the monitor replaces those).
	 */
	protected boolean convertAndRelease(String request, HttpServletResponse response, ConversionService service,
			long timeout) throws PDFConversionException
	{
		boolean reusable = true;
		try
		{
			return service.convert(request, response, service, timeout);
		}
		catch (PDFConversionException e)
		{
			reusable = !ErrorMessages.conversionTimeout.equals(e.getErrorCode())
					&& !ErrorMessages.connectionFailed.equals(e.getErrorCode())
					&& !(ErrorMessages.conversionError.equals(e.getErrorCode()) && hasEnded(service));
			throw e;
		}
		finally
		{
			if (reusable)
			{
				release(service);
			}
		}
	}

	/**
	 * Whether the service's process has ended. A process that dies mid-conversion closes the connection
	 * a moment before it can be reaped, so this waits up to a second.
	 */
	private static boolean hasEnded(ConversionService service)
	{
		try
		{
			return service.getProcess().waitFor(1, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			return false;
		}
	}

	/** Hands a service of the pool back to the idle queue. */
	protected void release(ConversionService service)
	{
		synchronized (servicePool)
		{
			if (servicePool.getServices().contains(service))
			{
				service.setIdleTime(0);
				service.setStatus(3);
				servicePool.getIdleServices().add(service);
			}
		}
	}

	@Override
	public byte[] encrypt(String serverId) throws PDFgCryptoException
	{
		return PdfKeyStore.encryptWithNewKey(serverId);
	}

	@Override
	public void cancelRequest(String sessionId)
	{
		PdfKeyStore.releaseKey(sessionId);
	}

	@Override
	public boolean authenticate(String serverId, String authToken) throws PDFConversionException
	{
		PdfKeyStore.decrypt(serverId, authToken);
		return true;
	}

	@Override
	public ConverterSettings getSettings()
	{
		return settings;
	}

	@Override
	public void shutdown()
	{
		for (ConversionService service : servicePool.getServices())
		{
			if (service.getMonitor() != null)
			{
				service.getMonitor().stop();
			}
			service.stop();
		}
		servicePool.getIdleServices().clear();
		dispatcher.setStopped(true);
		dispatcherThread.interrupt();
		WaitingQueueRegistry.getInstance().removeQueue("webkit");
		ServicePoolManager.getInstance().removePool("webkit");
		PdfLogger.closeLog();
	}
}
