/*
 * Runs HTML-to-PDF conversions for the servlet on top of the AbstractPdfService base. The
 * constructor stores the servlet, applies init parameters to the settings, and only then calls
 * initialize with the servlet root. convert inspects the XML conversion request. When no Setting
 * is named DestFile, convert creates a temp PDF, inserts a DestFile Setting pointing to it, and
 * has the base class convert. It then streams the file into the response and deletes it.
 * getInstallDir and getLogFilePath give paths under the servlet root.
 */
package coldfusion.pdf.service.remote;

import coldfusion.pdf.service.AbstractPdfService;
import coldfusion.pdf.service.ConversionService;
import coldfusion.pdf.service.PDFConversionException;
import coldfusion.pdf.service.PdfLogger;
import coldfusion.pdf.service.PdfUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HtmlToPdfServiceManager extends AbstractPdfService {
	
	PDFGServlet servlet;

	/**
	 * The servlet is assigned before configure, which reads its root for the font directory.
	 * configure finishes before initialize so the base class starts with the parsed settings.
	 */
	public HtmlToPdfServiceManager(PDFGServlet pdfgServlet, String pdfgServletRoot)
			throws PDFConversionException {
		this.servlet = pdfgServlet;
		configure(servlet.getServletContext());
		initialize(pdfgServletRoot);
	}
	
    @Override
    protected String getInstallDir() {
        
        String binDir = servlet.getPdfgServletRoot() + "Resources"+File.separator+"bin";
        File bin = new File(binDir);
        return (bin.exists()) ? binDir : null; 
    }

    @Override
    protected String getLogFilePath() {
        // A root of /opt/pdfg/ gives /opt/pdfg/../../logs/htmltopdf_1_conversion.log. Null is
        // returned when the file is missing and createNewFile fails or throws, for instance
        // because the logs directory does not exist.
        String logPath = servlet.getPdfgServletRoot() +"../../logs/" + "htmltopdf_1_conversion.log";
        File logFile = new File(logPath);
        if (logFile.exists()) {
            return logPath;
        } else {
            try {
                if(!logFile.createNewFile()) {
                    System.out.println("Error in log file creation");
                    return null;
                }
            } catch (IOException ex) {
                System.out.println("Error in log file creation");
                return null;
            }
        }
        return logPath;
    }

    /**
     * Writes the finished temp PDF as the response body. The content type is set before the output
     * stream is fetched, and the file is copied in 5 * 1024 = 5120 byte chunks until read returns
     * -1.
     */
    private void streamFileToResponse(HttpServletResponse res, File destinationFile) {
        ServletOutputStream os = null;
        InputStream is = null;
        
        res.setContentType("application/pdf");
        try {
            os = res.getOutputStream();
            is = new FileInputStream(destinationFile);
            byte[] buff = new byte[5*1024];
            int bytesRead;
            while((bytesRead = is.read(buff)) != -1) {
                os.write(buff, 0, bytesRead);
            }      
        } catch(IOException ie) {
        } finally {
            // Closing both streams here on every path releases the file handle before convert
            // deletes the temp file.
            try {
                if(os != null) {
                    os.close();
                }
                
                if(is != null) {
                    is.close();
                }
            } catch (IOException ie) {}
        }
    }

    /**
     * Returns true as soon as any Setting element carries a name attribute equal to DestFile, and
     * false if none does. Any parse or configuration error is logged and rethrown as a
     * PDFConversionException with status 500.
     */
    public boolean hasDestFile(String data) throws PDFConversionException {
    	DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        try {
            //Do not resolve external entities or DTDs from the request
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new ByteArrayInputStream(data.getBytes())));
            
            
           // getElementsByTagName finds Setting elements at any depth, in document order.
           NodeList nodeList = document.getElementsByTagName("Setting");
           
           for(int index=0; index< nodeList.getLength(); index++){
        	   Node node = nodeList.item(index);
        	   NamedNodeMap attrs = node.getAttributes();
        	   for(int j = 0 ; j <attrs.getLength() ; j++ ) 
        	   {
        		   Attr attribute = (Attr) attrs.item(j);
         	      // The attribute name and the DestFile value must both match exactly, including
         	      // case. The value attribute is never read.
         	      if(attribute.getName().equals("name") )
         	      {
         	    	  if(attribute.getValue().equals("DestFile"))
         	    	  {
         	    		  return true;
         	    	  }
         	      }
        	   }
        	   
           }
                       
            return false;
        } catch (Exception exce) {
            PdfLogger.log(Level.SEVERE,"Error occurred during parsing the xml");
            throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                   exce.getLocalizedMessage(), exce.getStackTrace());
        }
    }
    
    /**
     * Builds a Setting element named DestFile whose value is the given path, and inserts it just
     * before the first Setting. The whole document is then serialized back to a string with a
     * default Transformer. Any failure, parsing included, becomes a 500 PDFConversionException
     * with a fixed message.
     */
    public String setDestFile(String contents, String absolutePath) throws PDFConversionException {
    	DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        try {
            //Do not resolve external entities or DTDs from the request
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new ByteArrayInputStream(contents.getBytes())));
            
            NodeList nodeList = document.getElementsByTagName("Setting");            
    		Element eElement = document.createElement("Setting");
    		eElement.setAttribute("name", "DestFile");
    		eElement.setAttribute("value", absolutePath);    		    		    		
    		// The request needs at least one Setting element. With none, item(0) is null, the next
    		// call throws, and the catch turns that into the 500 error.
    		Node firstNode = nodeList.item(0);
    		Node parentNode = firstNode.getParentNode();
    		parentNode.insertBefore(eElement, firstNode);
    		
    		DOMSource source = new DOMSource(document);
    		StringWriter writer = new StringWriter();
    		StreamResult streamResult = new StreamResult(writer);
    		TransformerFactory transFactory = TransformerFactory.newInstance();
    		Transformer transformer = transFactory.newTransformer();
    		transformer.transform(source, streamResult);        
    		return writer.toString();
          
        } catch (Exception ex) {
            PdfLogger.log(Level.SEVERE,"Error occurred while updating temp PDF.");
            throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                    "Error occurred while updating temp PDF.", ex.getStackTrace());
        }
    }

    /**
     * A request that already names a DestFile passes through unchanged, and the base class
     * produces the whole response. Otherwise a temp PDF is created and its path is written into
     * the request as DestFile. After a successful conversion that file is streamed to the
     * response, and it is deleted whatever the outcome.
     */
    @Override
    public boolean convert(String request, HttpServletResponse response, ConversionService service, long timeout) 
            throws PDFConversionException {
        boolean destFileSet;
        File tmpFile = null;
        try {
        destFileSet = hasDestFile(request);
        if(!destFileSet) {
        try {
            // createTempFile makes a unique file in the default temp directory, named pdfg plus a
            // generated part plus .pdf, so concurrent requests get distinct destinations.
            tmpFile = File.createTempFile("pdfg", ".pdf");
            request = setDestFile(request, tmpFile.getAbsolutePath());
        } catch (IOException e) {
        	String msg = null;
            if(tmpFile != null) {
                msg = "Failed to create temporary pdf file at "+ 
                        tmpFile.getAbsolutePath() + ". " +
                        "Make sure service manager has enough" +
                        " permission to create temporary or " +
                        "enough disk space is available. ";
            } else {
                msg = "Failed to create temporary pdf file. " +
                        "Make sure service manager has enough" +
                        " permission to create temporary file or " +
                        "enough disk space is available. ";               
            }
            throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                    msg, e.getStackTrace());
        }
        }
        } catch (PDFConversionException e) {
            // If preparing the request fails, convertAndRelease never runs, so the service is
            // released here before the exception propagates.
            release(service);
            throw e;
        }
        try {
            // The file is streamed only when the conversion succeeded and the DestFile was
            // inserted here. A false result returns with nothing written by this method.
            boolean res = super.convertAndRelease(request, response, service, timeout);
            if(res && !destFileSet) {
                streamFileToResponse(response, tmpFile);
            }
            
            return res;
        } finally {
            // Deleting in finally covers success, false results and exceptions alike; the boolean
            // returned by delete is ignored.
            if(tmpFile != null) {
            	tmpFile.delete();
            }
        }
    }
    
    /**
     * Suffixes match in any case, MB first. 256MB gives 256 * 1024 * 1024 = 268435456, 100KB gives
     * 102400, and a plain 300000000 is returned as given, in bytes.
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
     * Numeric parameters go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException out of the constructor. Absent ones default to 1 to 2 services, 1000
     * conversions per service, ports 1600 to 1650, a queue of 10 and a timeout of 300.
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
            // Converts minutes to milliseconds: 10 gives 600000, matching the default.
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
        // Logging is switched on only for true in any letter case; any other value, or none,
        // leaves the setting as it was.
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
        if(userFontPath != null && !userFontPath.trim().equals("")) {
            // The appended separator lets the stored path be joined straight with a font file
            // name.
            if(!userFontPath.endsWith(File.separator)) {
                userFontPath += File.separator;
            }
            settings.setUserFontPath(userFontPath);
        }
        String fontDir = null;
        // A backslash separator means Windows, where resource fonts live under the Acrobat
        // directory tree; elsewhere Resources/fonts is used. Either path is applied only if the
        // directory exists.
        if(File.separator.equals("\\")) {
            fontDir = servlet.getPdfgServletRoot() + "Resources"+File.separator+"HTML2PDFConverter"+File.separator+"AcrobatDirStructure"+
                                                File.separator+"Acrobat"+ File.separator+"Resource";
        } else {
            fontDir = servlet.getPdfgServletRoot() + "Resources" +File.separator + "fonts";
        }
        File systemFontDir = new File(fontDir);
        if(systemFontDir.exists()) {
            settings.setResourceFontPath(fontDir);
        }
        
        // The system font path is set only when PdfUtils finds one; otherwise the settings keep
        // whatever value they already had.
        String systemFontPath = PdfUtils.getFontDirectory();
        if(systemFontPath != null) {
            settings.setSystemFontPath(systemFontPath);
        }
        
    }

}
