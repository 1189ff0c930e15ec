/*
 * Runs one external HTML-to-PDF converter process and talks to it over loopback sockets. start
 * picks a free port in the configured range, launches the platform script with that port, this
 * JVM's process id and the temp directory, and waits until the port accepts connections.
 * sendConfig then sends the initial configuration, and convert sends one request and reads a
 * single reply line. Every message is a six-digit zero-padded length followed by the text, and the
 * integer state field tracks the lifecycle for the pool and dispatcher through getStatus and
 * setStatus.
 */
package coldfusion.pdf.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

public final class ExternalProcessService implements ConversionService
{

	private Process process;
	private String installDir;
	private int port;
	private ConverterSettings settings;
	private int requestCount;
	private int idleTime;
	private boolean timedOut;
	/**
	 * Shared by the timeout timer task and the timer.cancel calls in convert, so cancelling and
	 * the timer's check of lastResponse do not interleave.
	 */
	private Object lock;
	/**
	 * Lifecycle codes set in this class: 1 process listening, 2 configured, 5 a request in flight,
	 * 6 reply received, and negative values for a failed start, failed init, refused connection or
	 * stop; 3, ready for convert, is set by the pool.
	 */
	private int state;
	private String currentRequest;
	private PdfgServiceMonitor monitor;
	private String lastResponse;

	public ExternalProcessService(String installDir,
			ConverterSettings s)
	{
		this.installDir = installDir;
		this.settings = s;
		this.lock = new Object();
	}

	@Override
	public Process getProcess()
	{

		return process;
	}

	@Override
	public ConverterSettings getSettings()
	{

		return settings;
	}

	private boolean waitForPort(int port)
			throws PDFConversionException
	{
		int i = 0;
		// Up to ten attempts, each sleeping 2000 ms before trying to connect, so the process gets
		// about 20 seconds to open its port; the first connection that succeeds returns true and
		// the probe socket is closed in finally.
		for (; i < 10; i++)
		{
			Socket client = null;
			try
			{
				Thread.sleep(2000);
				client = new Socket("127.0.0.1", port);
				return true;
			}
			catch (IOException ex)
			{

			}
			catch (InterruptedException e)
			{

			}
			finally
			{
				if (client != null)
				{
					try
					{
						client.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
		// Reached only after every attempt failed; the process is destroyed before the error so a
		// converter that never listened is not left running.
		if (i == 10)
		{
			PdfLogger.log(Level.SEVERE,
					"Failed connecting to PDFGServer running at port "
					+
					port);
			destroyProcess();
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorMessages.processCreateFailure);
		}
		return true;
	}

	private String getTempDirectory()
	{
		return settings.getTempDirectory();
	}

	@Override
	public void start() throws PDFConversionException
	{
		if (!findFreePort())
		{
			state = -2;
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorMessages.portNotFound);
		}
		PdfLogger.log(Level.INFO,
				"Launching the PDFG Service at port "
				+
				port);
		if (installDir == null)
		{
			state = -2;
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorMessages.converterPathUnresolved);
		}
		try
		{
			String command = null;
			if (PdfUtils.isWindows())
			{
				command = "HTML2PDFConverter.exe";
			}
			else
			{
				command = "HTML2PDFConverter.sh";
			}
			// Arguments to the script are its path under installDir, the chosen port, this JVM's
			// process id and the temp directory; installDir is also the working directory.
			String[] start = new String[]
			{
				installDir + File.separator + command, String.valueOf(port), String.valueOf(PdfUtils.getProcessId()), this.getTempDirectory()
			};
			ProcessBuilder pbuilder = new ProcessBuilder(start);
			pbuilder.directory(new File(this.installDir));
			timedOut = false;
			process = pbuilder.start();
			if (waitForPort(port))
			{
				state = 1;
				// Wakes the dispatcher, which may be waiting on the shared lock for a service to
				// become available.
				synchronized (TaskDispatcher.getLock())
				{
					TaskDispatcher.getLock().notify();
				}
			}
			else
			{
				state = -1;
			}
		}
		catch (IOException ex)
		{
			state = -1;
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorMessages.processCreateFailure,
					ex.getStackTrace());
		}
	}

	private boolean findFreePort()
	{
		int startPort = settings.getStartPort();
		int endPort = settings.getEndPort();
		for (int i = startPort; i <= endPort; i++)
		{
			if (isPortAvailable(i, startPort, endPort))
			{
				this.port = i;
				return true;
			}
		}
		return false;
	}

	private boolean isPortAvailable(int port, int startPort, int endPort)
	{
		if (port < startPort || port > endPort)
		{
			PdfLogger.log(Level.SEVERE,
					"Invalid start port: "
					+
					port);
			return false;
		}
		ServerSocket server = null;
		try
		{
			server = new ServerSocket(port,
					1,
					InetAddress.getByName("127.0.0.1"));
			return true;
		}
		catch (IOException ex)
		{
			return false;
		}
		finally
		{
			if (server != null)
			{
				try
				{
					server.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	@Override
	public synchronized void sendConfig(String config)
			throws PDFConversionException
	{
		PdfLogger.logService("Initializing service.",
				port);
		if (state != 1)
		{
			start();
		}
		if (state == 1)
		{
			String error = null;
			Socket request = null;
			try
			{
				request = new Socket("127.0.0.1", port);
				BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
				PrintStream out = new PrintStream(request.getOutputStream());
				// Length prefix of six zero-padded digits of the character count, e.g. a
				// 1234-character config is preceded by 001234.
				out.print(String.format("%06d",
						config.length()));
				out.print(config);
				// Only the first reply line is examined: any line without InitializePDF:FAILED
				// marks the service configured (state 2) and attaches an idle monitor with the
				// configured idle timeout; if the stream closes with no line, state stays 1.
				while ((error = reader.readLine()) != null)
				{
					if (error.indexOf("InitializePDF:FAILED") != -1)
					{
						PdfLogger.logService("Initializing failed.",
								port);
						state = -2;
						return;
					}
					else
					{
						state = 2;
						monitor = new PdfgServiceMonitor(this,
								settings.getIdleServiceTimeout(),
								"webkit");
					}
					break;
				}
			}
			catch (Exception ex)
			{
				// A refused connection means the process is not listening, so the service is
				// marked failed and reported as 408; other errors become a 500 init error with
				// state unchanged.
				if (ex.getMessage().contains("refused"))
				{
					state = -2;
					throw new PDFConversionException(HttpServletResponse.SC_REQUEST_TIMEOUT,
							ErrorMessages.connectionFailed,
							ex.getStackTrace());
				}
				throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						ErrorMessages.serviceInitError,
						ex.getStackTrace());
			}
			finally
			{
				if (request != null)
				{
					try
					{
						request.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
	}

	@Override
	public synchronized boolean convert(final String input,
			HttpServletResponse response,
			ConversionService service,
			long timeoutMillis)
			throws PDFConversionException
	{

		if (state != 3)
		{
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorMessages.conversionError);
		}
		Socket request = null;
		BufferedReader reader = null;
		PrintStream out = null;
		Timer timer = new Timer();
		// Fires after timeoutMillis if no reply line has been stored: it flags the timeout and
		// kills the process, which ends the blocking readLine with an error or end of stream.
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				synchronized (lock)
				{
					if (lastResponse == null || lastResponse.equals(""))
					{
						timedOut = true;
						destroyProcess();
					}
				}
			}
		};
		currentRequest = input;
		requestCount++;
		PdfLogger.logService("Sending conversion request : "
				+
				PdfLogger.extractSourceUrl(input),
				port);
		try
		{
			state = 5;
			request = new Socket("127.0.0.1", port);
			reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
			out = new PrintStream(request.getOutputStream());
			out.print(String.format("%06d",
					input.length()));
			out.print(input);
			// The timer starts only after the request is fully written, so timeoutMillis bounds
			// the wait for the reply, not the send.
			timer.schedule(task,
					timeoutMillis);
			lastResponse = reader.readLine();
			synchronized (lock)
			{
				timer.cancel();
			}
			if (lastResponse != null)
			{
				state = 6;
				currentRequest = null;
				// Replies without PASSED are split on commas; e.g.
				// FAILED,ERROR_CODE:0,ERROR_MESSAGE:bad input gives 400 with message bad input,
				// while any other code, or none, gives 500.
				if (!(lastResponse.contains("PASSED")))
				{
					String errorMsg = "";
					int errorCode = -1;
					StringTokenizer tokens = new StringTokenizer(lastResponse,
							",");
					while (tokens.hasMoreTokens())
					{
						String token = tokens.nextToken();
						if (token.startsWith("ERROR_CODE"))
						{
							errorCode = Integer.parseInt(token.substring(token.indexOf(":") + 1));;
						}
						if (token.startsWith("ERROR_MESSAGE"))
						{
							errorMsg = token.substring(token.indexOf(":") + 1);
						}
					}

					// Cleared before throwing so the next request's timer does not see a stale
					// reply and skip its kill.
					lastResponse = null;
					if (errorCode == 0)
					{
						throw new PDFConversionException(HttpServletResponse.SC_BAD_REQUEST,
								errorMsg);
					}
					throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							errorMsg);
				}
				PdfLogger.logService("Successfully converted to PDF. Request : "
						+
						PdfLogger.extractSourceUrl(input),
						port);
				lastResponse = null;

				return true;
			}
		}
		catch (PDFConversionException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			// Failures other than PDFConversionException are mapped in order: a refused connection
			// marks the service stopped (-3), a timer kill is reported as conversionTimeout, and
			// anything else as conversionError.
			if (ex.getMessage().contains("refused"))
			{
				state = -3;
				throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						ErrorMessages.connectionFailed,
						ex.getStackTrace());
			}
			if (timedOut)
			{
				throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						ErrorMessages.conversionTimeout,
						ex.getStackTrace());
			}
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorMessages.conversionError,
					ex.getStackTrace());
		}
		finally
		{
			synchronized (lock)
			{
				timer.cancel();
			}
			try
			{
				if (reader != null)
				{
					reader.close();
				}
				if (out != null)
				{
					out.close();
				}
				if (request != null)
				{
					request.close();
				}
			}
			catch (IOException ex)
			{
			}
		}
		// Reached when readLine returned null, for instance after the timer destroyed the process
		// and the stream ended.
		if (timedOut)
		{
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorMessages.conversionTimeout);
		}
		throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				ErrorMessages.conversionError);
	}

	private void destroyProcess()
	{
		if (process != null)
		{
			process.destroy();
		}
	}

	@Override
	public void stop()
	{
		// Asks the process to terminate over its socket, then blocks until it exits; an interrupt
		// ends the wait early and the service is still marked stopped.
		if (process != null)
		{
			sendTerminate(PdfUtils.buildTerminateXml());
			try
			{
				getProcess().waitFor();
			}
			catch (InterruptedException ex)
			{
			}
		}
		state = -3;
	}

	@Override
	public int getConversionCount()
	{
		return requestCount;
	}

	@Override
	public void resetConversionCount()
	{
		requestCount = 0;
	}

	@Override
	public int getIdleTime()
	{
		return idleTime;
	}

	@Override
	public void setIdleTime(int idleTime)
	{
		this.idleTime = idleTime;
	}

	@Override
	public synchronized void sendTerminate(String message)
	{

		PdfLogger.logService("Terminating service.",
				port);
		Socket request = null;
		PrintStream out = null;
		try
		{
			state = 5;
			request = new Socket("127.0.0.1", port);
			out = new PrintStream(request.getOutputStream());
			out.print(String.format("%06d",
					message.length()));
			out.print(message);
		}
		catch (Exception exc)
		{
			PdfLogger.log(Level.SEVERE,
					"Failed to send conversion request");
		}
		finally
		{
			if (request != null)
			{
				try
				{
					request.close();
				}
				catch (IOException ex)
				{
				}
			}
		}

	}

	@Override
	public int getStatus()
	{
		return state;
	}

	@Override
	public void setStatus(int status)
	{
		this.state = status;
	}

	@Override
	public String getCurrentRequest()
	{
		return currentRequest;
	}

	@Override
	public int getPort()
	{

		return port;
	}

	@Override
	public PdfgServiceMonitor getMonitor()
	{
		return monitor;
	}

	@Override
	public boolean isTimedOut()
	{
		return timedOut;
	}
}
