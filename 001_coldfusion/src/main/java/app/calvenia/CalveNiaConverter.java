/*
 * Renders a page to PDF inside this process. convert reads the SourceURL setting from the request
 * XML, runs the system's wkhtmltopdf on it into a temporary file under a deadline, and copies that
 * file to the HTTP response. No external process, port or monitor backs this converter. The
 * lifecycle methods only move the status field through the ConversionService codes, and the count,
 * idle time and current request are plain fields that the pool reads and resets.
 */
package app.calvenia;

import coldfusion.pdf.service.ConversionService;
import coldfusion.pdf.service.ConverterSettings;
import coldfusion.pdf.service.ErrorMessages;
import coldfusion.pdf.service.PDFConversionException;
import coldfusion.pdf.service.PdfgServiceMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * In-process converter of the "calveNia" engine: renders the request's SourceURL with the system's
 * wkhtmltopdf and writes the PDF to the response itself.
 */
public class CalveNiaConverter implements ConversionService
{
	private ConverterSettings settings;
	/**
	 * Read and set by the pool. convert leaves it at 5 when it throws and sets 6 only after a PDF
	 * has been written.
	 */
	private int status;
	private int conversions;
	private int idleTime;
	private String currentRequest;

	public CalveNiaConverter(ConverterSettings settings)
	{
		this.settings = settings;
	}

	@Override
	public Process getProcess()
	{
		return null;
	}

	@Override
	public ConverterSettings getSettings()
	{
		return settings;
	}

	@Override
	public void start() throws PDFConversionException
	{
		status = 1;
	}

	@Override
	public void sendConfig(String config) throws PDFConversionException
	{
		status = 2;
	}

	@Override
	public boolean convert(String input, HttpServletResponse response, ConversionService service, long timeoutMillis)
			throws PDFConversionException
	{
		status = 5;
		// Visible through getCurrentRequest while the render runs; the finally block clears it on
		// success and on failure alike.
		currentRequest = input;
		conversions++;
		File pdf = null;
		Process renderer = null;
		try
		{
			String source = sourceUrl(input);
			// A value starting with a dash would be read by wkhtmltopdf as an option rather than a
			// page, so it is refused with status 400, the same as a missing SourceURL.
			if (source == null || source.startsWith("-"))
			{
				throw new PDFConversionException(HttpServletResponse.SC_BAD_REQUEST, ErrorMessages.emptyConversionData);
			}
			pdf = File.createTempFile("calvenia", ".pdf");
			// All renderer output is discarded, so an unread pipe cannot stall the renderer; only
			// the exit code and the file are used.
			renderer = new ProcessBuilder("wkhtmltopdf", "-q", source, pdf.getPath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Example: with timeoutMillis 30000, a render still running after 30 s is killed and
			// reported as CONVERSION_TIMEOUT.
			if (!renderer.waitFor(timeoutMillis, TimeUnit.MILLISECONDS))
			{
				renderer.destroyForcibly();
				throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						ErrorMessages.conversionTimeout);
			}
			if (renderer.exitValue() != 0)
			{
				throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						ErrorMessages.conversionError);
			}
			response.setContentType("application/pdf");
			Files.copy(pdf.toPath(), response.getOutputStream());
			status = 6;
			return true;
		}
		catch (IOException | InterruptedException e)
		{
			// Only I/O errors and interruption are wrapped here; the PDFConversionExceptions
			// thrown above pass through unchanged.
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorMessages.conversionError, e.getStackTrace());
		}
		finally
		{
			currentRequest = null;
			// destroyForcibly has no effect on a renderer that already exited, and it ends the
			// renderer on every exception path; the temporary PDF is deleted in every case.
			if (renderer != null)
			{
				renderer.destroyForcibly();
			}
			if (pdf != null)
			{
				pdf.delete();
			}
		}
	}

	/**
	 * Returns the value attribute of the first Setting element whose name is SourceURL, or null
	 * when there is none; any parse failure becomes EMPTY_CONVERSION_DATA with status 400.
	 */
	private static String sourceUrl(String input) throws PDFConversionException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and external DTDs are switched off, so parsing the request never
			// reads the files or URLs it names.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			NodeList settings = factory.newDocumentBuilder().parse(new ByteArrayInputStream(input.getBytes()))
					.getElementsByTagName("Setting");
			for (int i = 0; i < settings.getLength(); i++)
			{
				Element setting = (Element) settings.item(i);
				if (setting.getAttribute("name").equals("SourceURL"))
				{
					return setting.getAttribute("value");
				}
			}
			return null;
		}
		catch (Exception e)
		{
			throw new PDFConversionException(HttpServletResponse.SC_BAD_REQUEST, ErrorMessages.emptyConversionData,
					e.getStackTrace());
		}
	}

	@Override
	public void stop()
	{
		status = -3;
	}

	@Override
	public int getConversionCount()
	{
		return conversions;
	}

	@Override
	public void resetConversionCount()
	{
		conversions = 0;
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
	public void sendTerminate(String message)
	{
	}

	@Override
	public String getCurrentRequest()
	{
		return currentRequest;
	}

	@Override
	public int getStatus()
	{
		return status;
	}

	@Override
	public void setStatus(int status)
	{
		this.status = status;
	}

	@Override
	public int getPort()
	{
		return 0;
	}

	@Override
	public PdfgServiceMonitor getMonitor()
	{
		return null;
	}

	@Override
	public boolean isTimedOut()
	{
		return false;
	}
}
