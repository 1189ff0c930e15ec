package coldfusion.pdf.service.remote;

import coldfusion.pdf.service.ConversionQueue;
import coldfusion.pdf.service.Converter;
import coldfusion.pdf.service.ErrorMessages;
import coldfusion.pdf.service.PDFConversionException;
import coldfusion.pdf.service.PdfLogger;
import coldfusion.pdf.service.WaitingQueueRegistry;
import coldfusion.pdf.service.crypt.PDFgCryptoException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PDFG Servlet holds http request from client and hand over to
 * Queue manager.
 *
 */
public class PDFGServlet extends HttpServlet {

    private static final long serialVersionUID = 1L; 

    /**
     * Service manager for PDFG client requests.
     */
    private volatile Converter serviceMgr;

    /**
     * Cached /pdfg servlet root. 
     */  
    private volatile String pdfgServletRoot;
    
    /**
     * Initialization status of service manager.
     */
    private volatile boolean initStatus;
    
    /**
     * Stores the intialize error message in case of 
     * intialize is failed.
     */
    private volatile String initErrorMsg;

    
    /**
     *
     * @param hreq HttpServletRequest object
     * @param hres HttpServletResponse object
     * @throws IOException in case of I/O problems
     * @throws ServletException upon servlet failure
     */
    protected void doGet(HttpServletRequest hreq, HttpServletResponse hres)
            throws ServletException, IOException {
          
        String uri = hreq.getRequestURI();
        
        if(uri == null || uri.indexOf("/verify") == -1) {
           hres.sendError(HttpServletResponse.SC_BAD_REQUEST);
           return;
        }
        
        if(!initStatus) {
            hres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, initErrorMsg);
        }                

        return;    
    }
    
    
    /**
     * Handles register, unregister and conversion requests.
     * @param hreq
     * @param hres
     * @throws IOException When servlet error
     */
    protected void doPost(HttpServletRequest hreq,
            HttpServletResponse hres) throws ServletException, IOException {
              
        //Check if server initialization is done or not
        if(!initStatus) {
            hres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, initErrorMsg);
            return;
        }
              
        String action = hreq.getParameter("action");
        if (action == null) {
            hres.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        String sessionId = hreq.getParameter("serverid");
        if (sessionId == null) {
            hres.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        if (action.equals("convert")) {
            this.handleConversion(hreq, hres);
        } else if (action.equals("register")) {
            //Initialize Service Manager

            String root = getServletContext().getRealPath("/");
            if(!root.endsWith(File.separator)) {
                root += File.separator;
            }
            pdfgServletRoot = root;
            try {
            	Converter oldMgr = swapServiceMgr(null);
            	if (oldMgr != null) {
            		oldMgr.shutdown();
            	}
            	Converter newMgr;
            	if("calveNia".equalsIgnoreCase(hreq.getParameter("engine")))
            	{
            		newMgr = new CalveNiaServiceManager(this, root);
            	}
            	else
            	{
            		newMgr = new HtmlToPdfServiceManager(this, root);
            	}
            	oldMgr = swapServiceMgr(newMgr);
            	if (oldMgr != null) {
            		oldMgr.shutdown();
            	}
            	
                initStatus = true;
                byte[] encSessionId = newMgr.encrypt(sessionId);
                if(encSessionId != null) {
                    hres.getOutputStream().write(encSessionId);
                } else {
                    hres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                            ErrorMessages.sessionIdFailure);
                }        
            } catch(PDFgCryptoException pe) {
                PdfLogger.log(Level.SEVERE,pe.getErrorMessage());
                PdfLogger.log(Level.SEVERE, pe.getStackTraceText());
                hres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                        ErrorMessages.serverRegistrationFailure);
                return; 
            } catch (PDFConversionException pe) {
                initStatus = false;
                initErrorMsg = pe.getErrorMessage();
                PdfLogger.log(Level.SEVERE,pe.getErrorMessage());                
                PdfLogger.log(Level.SEVERE, pe.getStackTraceText());
                hres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, pe.getErrorMessage());
                return;
            }
        } else if (action.equals("unregister") && serviceMgr != null) {
            try {
                serviceMgr.authenticate(sessionId, hreq.getParameter("authtoken"));
            } catch (PDFConversionException pex) {
                PdfLogger.log(Level.SEVERE,pex.getErrorMessage());
                hres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                        ErrorMessages.serverAuthFailure);
                return;
            }
            //Cancel pending request queue before shutdown
            serviceMgr.cancelRequest(sessionId);//pending entry request
            serviceMgr.shutdown();//running request
        } else {
            hres.sendError(HttpServletResponse.SC_BAD_REQUEST, ErrorMessages.unsupportedAction);
        }
    }

  
    /**
     * This function handle conversion request, it forwards conversion request to 
     * wait queue.
     * @param request - client request
     * @param response - response to client
     * @throws IOException On connection error
     */
    private void handleConversion(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
        String authToken = request.getParameter("authtoken");
        String sessionId = request.getParameter("serverid");
        Converter mgr = serviceMgr;
        if (mgr == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    ErrorMessages.serverAuthFailure);
            return;
        }
        try {
            //Validate the auth token
            try {
                mgr.authenticate(sessionId, authToken);
            } catch (PDFgCryptoException pex) {
                PdfLogger.log(Level.SEVERE,pex.getErrorMessage());
                PdfLogger.log(Level.SEVERE, pex.getStackTraceText());
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                        ErrorMessages.serverAuthFailure);
                return;
            }
            //Validate and get conversion request sent by the client
            String inputData = request.getParameter("conversionrequest");
            if (inputData == null) {
                throw new PDFConversionException(
                        HttpServletResponse.SC_BAD_REQUEST,
                        ErrorMessages.emptyConversionData);
            }

            //Default timeout comes from the service settings
            long maxTimeout = mgr.getSettings().getConversionTimeout();

            String cftimeout = request.getParameter("ConversionTimeout");
            if (cftimeout != null) {
                try {
                    //User provided time in seconds but want in milli seconds
                    maxTimeout = Long.parseLong(cftimeout) * 1000;
                } catch (NumberFormatException nfe) {
                	PdfLogger.log(Level.SEVERE,nfe.getMessage());
                    throw new PDFConversionException(HttpServletResponse.SC_BAD_REQUEST,
                            "Received invalid conversion timeout value from server.", nfe.getStackTrace());
                }
            }
            
            //Queue up conversion request in waiting queue. If wait queue
            //is full then 'enqueue' throws IllegalStateException
            try 
            {
            	ConversionQueue.ConversionTask conversionTask = null;
            	String engine = request.getParameter("engine");
            	ConversionQueue conversionQueue = null;
            	
            	if(engine != null){
            		conversionQueue = WaitingQueueRegistry.getInstance().getQueue(engine);
            	}
            	
            	if(conversionQueue == null){
                     PdfLogger.log(Level.SEVERE, "Couldn't get WaitingQManager. Internal Server error");
                     response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);                     
                     return;
                }
            	
                conversionTask = conversionQueue.enqueue(inputData,
                                                             response, maxTimeout,request.getParameter("engine"));
                
                
                //Wait for conversion, which may have ended before this thread got here
                synchronized (conversionTask) {
                    while (!conversionTask.isDone()) {
                        conversionTask.wait();
                    }
                }

                //handle conversion status before return
                if (conversionTask.isSucceeded()) {
                    return;
                }

                //Send error  in case of conversion failure.
                response.sendError(conversionTask.getStatusCode(),
                        conversionTask.getErrorCode());
            } catch (IllegalStateException ie) {
                //Log it and send error message 
                PdfLogger.log(Level.WARNING, "Service manager has reached the " +
                                "max limit.");
                PdfLogger.logSource(inputData);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                        ErrorMessages.queueFull);
            } catch (InterruptedException ex) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

        } catch (PDFConversionException pce) {
            PdfLogger.log(Level.WARNING, "PDF conversion failed with exception. Reason : " + pce.getErrorMessage());
            response.sendError(pce.getStatusCode(), pce.getErrorMessage());
        }
    }

   
    /* (non-Javadoc)
     * @see javax.servlet.GenericServlet#init()
     */
    public void init() throws ServletException {
        this.initStatus = true;
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.Servlet#destroy()
     */
    @Override
    public void destroy()
    {
        if (serviceMgr != null)
        {
            serviceMgr.shutdown();
            serviceMgr = null;
        }
        super.destroy();
    }

    private synchronized Converter swapServiceMgr(Converter mgr) {
        Converter old = serviceMgr;
        serviceMgr = mgr;
        return old;
    }


	/**
	 * @return the pdfgServletRoot
	 */
	String getPdfgServletRoot() {
		return pdfgServletRoot;
	}


}
