/*
 * Static logging helpers built on one java.util.logging Logger with a rotating file handler, plus
 * crash-log writing. initFileLogging must run first: until it sets the logger the log methods do
 * nothing, and its logDir decides where writeCrashLog puts files. A crash log pulls the SourceURL
 * setting from the XML request and tries to fetch that page. It then writes the request and the
 * fetched content next to the main log.
 */
package coldfusion.pdf.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PdfLogger {
	  private static FileHandler fileHandler;
	  private static LogFormatter formatter;
	  private static Logger logger;
	  private static String logDir;

	  public static boolean initFileLogging(String logFilePath)
	    throws IOException
	  {
	    logger = Logger.getLogger(PdfLogger.class.getName());
	    // Parent handlers are off, so records go only to the file handler added below, not to the
	    // console.
	    logger.setUseParentHandlers(false);
	    File logFile = new File(logFilePath);

	    if ((!logFile.exists()) && 
	      (!logFile.createNewFile())) {
	      return false;
	    }
	    logDir = logFile.getParent();

	    // Rotates at 25 MB over up to 10 files and appends to existing ones. Unless the path holds
	    // %g, FileHandler adds a generation number after a dot.
	    fileHandler = new FileHandler(logFilePath, 1024 * 1024 * 25, 10, true);
	    formatter = new LogFormatter();
	    fileHandler.setFormatter(formatter);
	    logger.addHandler(fileHandler);

	    return true;
	  }

	  public static void log(Level level, String message) {
	    if (logger != null)
	      logger.log(level, "[" + Thread.currentThread().getName() + "] " + message);
	  }

	  public static void logSource(String request)
	  {
	    if (logger != null)
	      logger.log(Level.INFO, "[" + Thread.currentThread().getName() + "] " + extractSourceUrl(request));
	  }

	  public static void logService(String message, int serviceId)
	  {
	    if (logger != null) {
	      logger.log(Level.INFO, "[" + Thread.currentThread().getName() + "] " + "Service [" + serviceId + "]: " + message);
	    }
	  }

	  /**
	   * This is a plain string scan: it keeps the text after the first '=' that follows
	   * "SourceURL", up to but not including the character just before the next '>'. Without
	   * "SourceURL" it returns null, and a missing '>' gives a negative end index, so substring
	   * throws.
	   */
	  static String extractSourceUrl(String request)
	  {
	    if (request.contains("SourceURL")) {
	      String sourcePart = request.substring(request.indexOf("SourceURL"));
	      return sourcePart.substring(sourcePart.indexOf("=") + 1, sourcePart.indexOf(">") - 1);
	    }
	    return null;
	  }

	  public static void closeLog()
	  {
	    if (logger != null && fileHandler != null) {
	      logger.removeHandler(fileHandler);
	      fileHandler.close();
	    }
	  }

	  private static String readSourceUrlFromXml(String request)
	  {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try
	    {
	      // The request comes from outside, so external entities and DTDs are not resolved.
	      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	      DocumentBuilder builder = factory.newDocumentBuilder();
	      Document document = builder.parse(new InputSource(new ByteArrayInputStream(request.getBytes())));
	      NodeList settingNodes = document.getElementsByTagName("Setting");

	      // Finds a Setting element whose name attribute is "SourceURL" and takes the next
	      // attribute in the map if it is called value. Any parse or lookup failure, including no
	      // attribute after name, lands in the catch and yields null.
	      for (int i = 0; i < settingNodes.getLength(); i++) {
	        Node settingNode = settingNodes.item(i);
	        NamedNodeMap attributes = settingNode.getAttributes();

	        for (int j = 0; j < attributes.getLength(); j++) {
	          Attr attr = (Attr)attributes.item(j);
	          if ((attr.getName().equals("name")) && 
	            (attr.getValue().equals("SourceURL")))
	          {
	            attr = (Attr)attributes.item(++j);
	            if (attr.getName().equals("value")) {
	              return attr.getValue();
	            }
	          }
	        }
	      }
	    }
	    catch (Exception e) {
	    }
	    return null;
	  }

	  private static String fetchHtmlSource(String request)
	  {
	    String sourceUrl = readSourceUrlFromXml(request);
	    if (sourceUrl == null) {
	      return null;
	    }
	    // Any failure opening or reading the URL gives null; the finally closes the stream.
	    try
	    {
	      URL url = new URL(sourceUrl);

	      InputStream in = url.openStream();
	      try {

	      StringBuffer buffer = new StringBuffer();

	      byte[] chunk = new byte[256];

	      while (true) { int i = in.read(chunk);
	        if (i == -1)
	          break;
	        for (int j = 0; j < i; j++) {
	          buffer.append((char)chunk[j]);
	        }
	      }
	      return buffer.toString();
	      } finally {
	        in.close();
	      }
	    }
	    catch (Exception e) {
	    }
	    return null;
	  }

	  static String writeCrashLog(String request)
	  {
	    String crashLogPath = null;
	    String htmlContent = fetchHtmlSource(request);

	    // If the page can't be fetched, the content section falls back to the URL string itself,
	    // or to the text null when no URL was found.
	    if (htmlContent == null) {
	      htmlContent = readSourceUrlFromXml(request);
	    }
	    String fileName = "PDFG_CRASHLOG_" + System.currentTimeMillis() + ".log";

	    StringBuffer buffer = new StringBuffer();

	    buffer.append(new Date());
	    buffer.append("\n");
	    buffer.append("\n PDF Conversion Request : " + request);
	    buffer.append("\n");
	    buffer.append("HTML Content to Convert \n");
	    buffer.append(htmlContent);

	    // The crash file goes beside the main log; before initFileLogging, logDir is null and the
	    // path begins with the text null.
	    File crashFile = new File(logDir + File.separator + fileName);
	    FileOutputStream out = null;
	    try
	    {
	      if ((!crashFile.exists()) && 
	        (!crashFile.createNewFile()))
	      {
	        return null;
	      }
	      out = new FileOutputStream(crashFile);
	      out.write(buffer.toString().getBytes());
	      out.flush();
	    }
	    catch (FileNotFoundException e)
	    {
	      return null;
	    }
	    catch (IOException e) {
	      return null;
	    } finally {
	      if (out != null)
	        try {
	          out.close();
	        } catch (IOException e) {
	        }
	    }
	    // Returns the canonical path when it resolves and the absolute one otherwise; any earlier
	    // write failure has already returned null.
	    try { crashLogPath = crashFile.getCanonicalPath(); } catch (IOException e) {
	      crashLogPath = crashFile.getAbsolutePath();
	    }
	    return crashLogPath;
	    
	  }
	}
