package coldfusion.pdf.service;

import javax.servlet.http.HttpServletResponse;

/**
 * One pooled converter: an external converter process ("webkit") or an in-process converter ("calveNia").
 * Status: 1 started, 2 configured, 3 idle, 5 busy, 6 replied, negative when failed or dead.
 */
public interface ConversionService
{
	Process getProcess();

	ConverterSettings getSettings();

	void start() throws PDFConversionException;

	void sendConfig(String config) throws PDFConversionException;

	boolean convert(String input, HttpServletResponse response, ConversionService service, long timeoutMillis)
			throws PDFConversionException;

	void stop();

	/** Conversions done since the count was last reset. */
	int getConversionCount();

	void resetConversionCount();

	/** Idle time in ms. */
	int getIdleTime();

	void setIdleTime(int idleTime);

	/** Sends a raw message to the converter (the terminate message). */
	void sendTerminate(String message);

	/** Request being converted. */
	String getCurrentRequest();

	int getStatus();

	void setStatus(int status);

	/** TCP port of the converter. */
	int getPort();

	PdfgServiceMonitor getMonitor();

	/** True when the last conversion timed out. */
	boolean isTimedOut();
}
