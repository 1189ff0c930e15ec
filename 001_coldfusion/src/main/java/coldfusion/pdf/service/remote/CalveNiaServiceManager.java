/*
 * Adapts the AbstractConverter base to the servlet. The constructor reads servlet init parameters
 * into the settings object and then starts the service from the servlet root, so configuration
 * always comes first. getLogFilePath finds or creates a log file two directories above that root.
 * convert runs one request on a pooled ConversionService. Then, under the servicePool lock, it
 * decides whether the service goes back to the idle queue or leaves the pool.
 */
package coldfusion.pdf.service.remote;

import app.calvenia.AbstractConverter;
import coldfusion.pdf.service.ConversionService;
import coldfusion.pdf.service.ErrorMessages;
import coldfusion.pdf.service.PDFConversionException;
import coldfusion.pdf.service.PdfLogger;
import coldfusion.pdf.service.PdfUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class CalveNiaServiceManager extends AbstractConverter{
	
	private final String pageSize = "LETTER";
	private final String orientation = "portrait";
	private final String locale = "en-US";
	/**
	 * 8.5 in times 2.54 gives the 21.59 cm below, and 11 in gives 27.94 cm, so both pairs describe
	 * the same US Letter page.
	 */
	private final String pageWidthInches = "8.5";
	private final String pageWidthCentimeters = "21.59";
	private final String pageHeightInches = "11";
	private final String pageHeightCentimeters = "27.94";
	private final String unit = "in";
	private final String alignment = "center";
	private final String topMargin = "1.0";
	private final String bottomMargin = "1.0";
	private final String leftMargin = "0.5";
	private final String rightMargin = "0.5";
	private final String copies = "1";
	private final String pageNumberFormat = "Numeric";
	
	/**
	 * Supplies the servlet context and the root from which the log and font paths are built.
	 */
	PDFGServlet servlet;
	String servletRoot;

	/**
	 * The servlet is stored first because configure reads its root to find the font directory.
	 * configure must finish before startService so the service starts with the parsed settings. A
	 * non-numeric init parameter makes Integer.parseInt throw NumberFormatException out of this
	 * constructor.
	 */
	public CalveNiaServiceManager(PDFGServlet servlet, String pdfgServletRoot) throws PDFConversionException
	{
		this.servlet=servlet;
		this.servletRoot = pdfgServletRoot;
		
		configure(servlet.getServletContext());
		startService(pdfgServletRoot);
	}
	
	
	@Override
	public String getLogFilePath() {
		
		String logFilePath = null;
		
		// Avoids a doubled separator. A root of /opt/pdfg/ yields
		// /opt/pdfg/../../logs/htmltopdf_2_conversion.log, while /opt/pdfg gets one separator
		// added first.
		if (servlet.getPdfgServletRoot().endsWith(File.separator)) {
			logFilePath = servlet.getPdfgServletRoot() + "../../logs/" + "htmltopdf_2_conversion.log";
		}
		else
		{
			logFilePath = servlet.getPdfgServletRoot() + File.separator+ "../../logs/" + "htmltopdf_2_conversion.log";
		}
		// Returns null instead of throwing when the file is missing and cannot be made.
		// createNewFile does not create the logs directory, so a missing directory also ends in
		// null.
		File logFile = new File(logFilePath);
		if (logFile.exists()) {
			return logFilePath;
		} else {
			try {
				if(logFile.createNewFile())
				{
					return logFilePath;
				}
				else
				{
					System.out.println("Error in log file creation");
					return null;
				}
			} catch (IOException ex) {
				System.out.println("Error in log file creation");
				return null;
			}
		}
		

	}
	
	/**
	 * An absent parameter takes the built-in default shown in its else branch. userFontPath,
	 * logging and the two font paths are instead left untouched when absent or unavailable.
	 */
	private void configure(ServletContext servletContext) {
		/*
		 * Configure PDF Converter [javax.servlet.ServletContext]
		 */
		String serviceCountStr = servletContext.getInitParameter("minService");
		
		if(serviceCountStr != null) {
			settings.setMinService(Integer.parseInt(serviceCountStr));
		} else {
			settings.setMinService(1);
		}
		
		serviceCountStr = servletContext.getInitParameter("maxService");
		if(serviceCountStr != null) {
			settings.setMaxService(Integer.parseInt(serviceCountStr));
		} else {
			settings.setMaxService(2);
		}
	
		String idlePDFServicetimeOutString = servletContext.getInitParameter(
		"idlePDFGServiceTimeout");
		
		if(idlePDFServicetimeOutString != null) {
			// The parameter is in minutes: 10 becomes 10 * 60 * 1000 = 600000 ms, the same as the
			// default.
			settings.setIdleServiceTimeout(Integer.parseInt(
			idlePDFServicetimeOutString) * 60 * 1000);
		} else {
			settings.setIdleServiceTimeout(600000);
		}
		
		String maxConvserionStr = servletContext.getInitParameter(
		"maxPDFConversionForService");
		
		if(maxConvserionStr != null) {
			settings.setMaxConversionsPerService(Integer.parseInt(maxConvserionStr));
		} else {
			settings.setMaxConversionsPerService(1000);
		}
	
		String portStr = servletContext.getInitParameter("startScanPort");
		if(portStr != null) {
			settings.setStartScanPort(Integer.parseInt(portStr));
		} else {
			settings.setStartScanPort(1600);
		}

		portStr = servletContext.getInitParameter("endScanPort");
		if(portStr != null) {
			settings.setEndScanPort(Integer.parseInt(portStr));
		} else {
			settings.setEndScanPort(1650);
		}
		
		serviceCountStr = servletContext.getInitParameter("waitingQueueSize");
		if(serviceCountStr != null) {
			settings.setWaitingQueueSize(Integer.parseInt(serviceCountStr));
		} else {
			settings.setWaitingQueueSize(10);
		}
		
		serviceCountStr = servletContext.getInitParameter("timeout");
		if(serviceCountStr != null) {
			settings.setTimeout(Integer.parseInt(serviceCountStr));
		} else {
			settings.setTimeout(300);
		}
		
		String logInfo = servletContext.getInitParameter("enableLogging");
		if(logInfo != null && logInfo.equalsIgnoreCase("true")) {
			settings.enableLogging();
		}
		
		
		String maxMemoryStr = servletContext.getInitParameter("maxMemoryUsage");
		if(maxMemoryStr != null) {
			settings.setMaxMemoryUsage(parseMemorySize(maxMemoryStr));
		} else {
			settings.setMaxMemoryUsage("250000000");
		}
		
		String userFontPath = servletContext.getInitParameter("userFontPath");
		if(userFontPath != null && !userFontPath.trim().equals("")) 
		{
			// The trailing separator lets the stored path be joined directly with a font file
			// name.
			if(!userFontPath.endsWith(File.separator)) {
				userFontPath += File.separator;
			}
			settings.setUserFontPath(userFontPath);
		}
		
	    String JavaScriptDebugMode = servletContext.getInitParameter("javaScriptDebugMode");
		if(JavaScriptDebugMode != null) {
			settings.setJavaScriptDebugMode(JavaScriptDebugMode);
		} else {
			settings.setJavaScriptDebugMode("NONE");
		}
		
		String fontDir = null;
	    // A backslash separator means Windows, where fonts come from the Acrobat resource tree;
	    // elsewhere Resources/fonts is used. The path is applied only if that directory exists.
	    if(File.separator.equals("\\")) 
	    {
	        fontDir = servlet.getPdfgServletRoot() + "Resources"+File.separator+"HTML2PDFConverter"+File.separator+"AcrobatDirStructure"+
	        								File.separator+"Acrobat"+ File.separator+"Resource";
	    } else {
	        fontDir = servlet.getPdfgServletRoot() + "Resources" +File.separator + "fonts";
	    }
	    
	    File systemFontDir = new File(fontDir);
	    
	    if(systemFontDir.exists()) 
		{
	        settings.setResourceFontPath(fontDir);
	    }
	    
	    String systemFontPath = PdfUtils.getFontDirectory();
	    
	    if(systemFontPath != null) 
		{
	        settings.setSystemFontPath(systemFontPath);
	    }		
	}
	
	/**
	 * The suffix is matched in any case, and MB is checked before KB. 512MB gives 512 * 1024 *
	 * 1024 = 536870912 and 64kb gives 65536. Text with neither suffix is returned unchanged and
	 * read as bytes.
	 */
	private String parseMemorySize(String s)
	{

		String mx = s;

		long mxl = -1;

		int ix = mx.toUpperCase().indexOf("MB");
		if(ix != -1)
		{
			mxl = Long.parseLong(mx.trim().substring(0, ix)) * 1024l * 1024l;
			return String.valueOf(mxl);
		}

		ix = mx.toUpperCase().indexOf("KB");
		if(ix != -1)
		{
			mxl = Long.parseLong(mx.substring(0, ix)) * 1024l;
			return String.valueOf(mxl);
		}
		else
			return mx;
		}
	
	/**
	 * Returns false at once when no service is given. On success the service rejoins the idle
	 * queue only if it is still pooled. On PDFConversionException it is marked -3, and the
	 * exception is rethrown on every branch. A timeout removes the service from the pool, a
	 * connection failure keeps it out of the idle queue, and any other error returns a
	 * still-pooled service to idle.
	 */
	@Override
	public boolean convert(String request, HttpServletResponse response, ConversionService service, long timeout) 
			throws PDFConversionException {
	
		if(service == null) {
			return false;
		}
		
		try {
			service.setIdleTime(0);
			
			boolean convertSuccess = service.convert(request, response, service, timeout);
			
			if(!convertSuccess) {
				return convertSuccess;
			}
			
			// The membership check and the add happen under one lock, so a service removed from
			// the pool meanwhile is not put back as idle.
			synchronized(servicePool) {
				if(!servicePool.getServices().contains(service)) {
					return convertSuccess;
				}
				
				service.setIdleTime(0);
				service.setStatus(3);//Put this service in waiting mode
				servicePool.getIdleServices().add(service);
				return convertSuccess;
			}
			
		} catch (PDFConversionException pce) {
			PdfLogger.log(Level.SEVERE,
					"Error occurred during PDF conversion for request :" + pce.getErrorMessage());
			PdfLogger.log(Level.SEVERE, pce.getStackTraceText());
			service.setStatus(-3);
			synchronized(servicePool) {
				//A timed out service leaves the pool; an unreachable one is not returned to the idle queue
				if(pce.getErrorMessage().equals(ErrorMessages.conversionTimeout)) {
					servicePool.removeService(service);
					throw pce;
				}
							
				if(pce.getErrorMessage().equals(ErrorMessages.connectionFailed)) {
					throw pce;
				}
				
				if(!servicePool.getServices().contains(service)) {
					throw pce;
				}
				service.setIdleTime(0);
				service.setStatus(3);//Put this service in waiting mode
				servicePool.getIdleServices().add(service);				
			}
			throw pce;
		}
	}
	
	
}
