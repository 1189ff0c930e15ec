/*
 * Starts and stops a pool of conversion services registered under the name "calveNia".
 * startService must run first: it opens file logging, validates settings, loads the public key,
 * registers the pool and starts each service. Only when every service comes up does it attach
 * itself to the matching waiting queue and run a TaskDispatcher on its own thread. shutdown undoes
 * these steps, and the key methods delegate to PdfKeyStore.
 */
package app.calvenia;

import coldfusion.pdf.service.ConversionQueue;
import coldfusion.pdf.service.ConversionService;
import coldfusion.pdf.service.Converter;
import coldfusion.pdf.service.ConverterSettings;
import coldfusion.pdf.service.PDFConversionException;
import coldfusion.pdf.service.PdfKeyStore;
import coldfusion.pdf.service.PdfLogger;
import coldfusion.pdf.service.ServicePool;
import coldfusion.pdf.service.ServicePoolManager;
import coldfusion.pdf.service.TaskDispatcher;
import coldfusion.pdf.service.WaitingQueueRegistry;
import coldfusion.pdf.service.crypt.PDFgCryptoException;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

public abstract class AbstractConverter implements Converter {
	  protected ConverterSettings settings = ConverterSettings.getInstance();
	  protected ServicePool servicePool;
	  protected TaskDispatcher conversionTask;

	  @Override
	  public abstract boolean convert(String request, HttpServletResponse response, ConversionService service, long timeout)
	    throws PDFConversionException;

	  public abstract String getLogFilePath();

	  /**
	   * A log failure is only printed to standard output and does not stop startup.
	   */
	  private void initLogging() {
	    try {
	      PdfLogger.initFileLogging(getLogFilePath());
	      PdfLogger.log(Level.INFO, "Initializing the Logging service is successful");
	    } catch (IOException e) {
	      System.out.println("Error Initializing log file");
	    }
	  }

	  public void startService(String servletRoot) throws PDFConversionException {
	    initLogging();
	    validateSettings();

	    PdfKeyStore.loadPublicKey(servletRoot);

	    servicePool = ServicePoolManager.getInstance().registerPool("calveNia", this);

	    // Stays true only if every service reports status 1 right after start; each such service
	    // is then moved to status 3.
	    boolean isAllServicesUp = true;

	    for (ConversionService svc : servicePool.getServices()) {
	      try {
	        svc.start();
	        if (svc.getStatus() != 1)
	          isAllServicesUp = false;
	        else
	          svc.setStatus(3);
	      }
	      catch (PDFConversionException e) {
	        // A 408 request-timeout from any service aborts startup at once, keeping its code and
	        // message, and later services in the list are not started. Any other failure only
	        // marks startup incomplete.
	        if (e.getStatusCode() == HttpServletResponse.SC_REQUEST_TIMEOUT) {
	          throw new PDFConversionException(e.getStatusCode(), e.getErrorMessage(), e.getStackTrace());
	        }
	        isAllServicesUp = false;
	      }
	    }

	    // When any service failed, no dispatcher is created and conversionTask stays null, which
	    // shutdown checks before stopping it.
	    if (isAllServicesUp) {
	      ConversionQueue waitingQ = WaitingQueueRegistry.getInstance().getQueue("calveNia");

	      waitingQ.setConverter(this);
	      conversionTask = TaskDispatcher.create(waitingQ);
	      Thread taskThread = new Thread(conversionTask);
	      taskThread.start();
	      taskThread.setName("CalveNiaThread");
	    }
	  }

	  /**
	   * Checks run in order and the first failure wins. For example, minService 3 and maxService 2
	   * pass the first two checks and fail the min-versus-max one.
	   */
	  private void validateSettings() throws PDFConversionException {
	    try {
	      if (settings.getMinService() < 0) {
	        throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid minimum service setting. minService setting should not be less than 0");
	      }if (settings.getMaxService() <= 0)
	        throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid maximum service setting. maxService setting should not be equal or less than 0");
	      if (settings.getMinService() > settings.getMaxService())
	      {
	        throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid minimum and maximum service setting. maxService setting should not be less than minService");
	      }if (settings.getIdleServiceTimeout() < 0)
	      {
	        throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid idle service timeout.idleServiceTimeout should not be less than 0");
	      }if (settings.getMaxConversionsPerService() <= 0)
	      {
	        throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid max PDF conversion count..maxPDFConversionCount should not be less than or equals to 0");
	      }if (settings.getQueueTimeout() <= 0L)
	      {
	        throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "WaitingQTimeout should not be less than or equals to 0");
	      }if (settings.getWaitingQueueSize() < 0)
	        throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid waitingQ size setting. waitingqSize setting should not be less than 0");
	    }
	    catch (PDFConversionException e) {
	      // Every failure is rethrown as a 500 that carries the original message and stack trace.
	      throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getErrorMessage(), e.getStackTrace());
	    }
	  }

	  @Override
	  public byte[] encrypt(String serverId)
	    throws PDFgCryptoException {
	    return PdfKeyStore.encryptWithNewKey(serverId);
	  }

	  @Override
	  public void cancelRequest(String serverId) {
	    PdfKeyStore.releaseKey(serverId);
	  }

	  @Override
	  public boolean authenticate(String serverId, String authToken) throws PDFConversionException {
	    // A decryption failure surfaces as the exception from decrypt; when decrypt returns
	    // normally the token is accepted.
	    PdfKeyStore.decrypt(serverId, authToken);

	    return true;
	  }

	  @Override
	  public ConverterSettings getSettings() {
	    return settings;
	  }

	  @Override
	  public void shutdown() {
	    // Closing first detaches the file handler, so anything logged after this point is not
	    // written to the file.
	    PdfLogger.closeLog();
	    // With an empty pool the method returns here, so the dispatcher flag and the queue and
	    // pool registrations are left as they are.
	    if (servicePool.getServices().size() == 0) {
	      return;
	    }

	    for (int i = 0; i < servicePool.getServices().size(); i++) {
	      ConversionService svc = servicePool.getServices().get(i);
	      // Only services that own a monitor are handled: their monitor is told to stop and they
	      // leave the idle list but stay in the full service list.
	      if (svc.getMonitor() != null) {
	        svc.getMonitor().stop();
	        servicePool.getIdleServices().remove(svc);
	      }
	    }

	    if (conversionTask != null) {
	      conversionTask.setStopped(true);
	    }
	    // Removing the queue also stops it.
	    WaitingQueueRegistry.getInstance().removeQueue("calveNia");
	    ServicePoolManager.getInstance().removePool("calveNia");
	  }
	}
