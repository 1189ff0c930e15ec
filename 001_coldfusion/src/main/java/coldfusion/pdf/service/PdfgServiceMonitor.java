/*
 * Watches one conversion service from two threads that share the volatile stopped and crashed
 * flags. ServiceMonitorThread polls every 100 ms, tracks idle time and recycles the service when
 * it idles too long in an over-capacity pool or, for webkit, passes its conversion limit. For
 * webkit, a CrashMonitorThread waits on the service process. On a non-zero exit while not stopped,
 * it removes the service from its pool and starts a replacement.
 */
package coldfusion.pdf.service;

import java.util.logging.Level;

public final class PdfgServiceMonitor
{
  private ConversionService service;
  private CrashMonitorThread crashMonitor;
  private ServiceMonitorThread serviceMonitor;
  private String engineType;
  private volatile boolean stopped = false;

  private volatile boolean crashed = false;

  public PdfgServiceMonitor(ConversionService conversionService, int idleTimeout, String engine)
  {
    service = conversionService;

    serviceMonitor = new ServiceMonitorThread(idleTimeout);

    engineType = engine;

    if (engine.equalsIgnoreCase("webkit")) {
      crashMonitor = new CrashMonitorThread();
      crashMonitor.start();
      crashMonitor.setName("CrashMonitorThread");
    }

    serviceMonitor.start();
    serviceMonitor.setName("ServiceMonitorThread");
  }

  public void stop()
  {
    // Only raises the flag: the polling thread exits on its next pass, and a later process exit is
    // no longer treated as a crash.
    stopped = true;
  }

  private void shutdownService()
  {
    // This is set before terminating so that the crash monitor reads the resulting exit as
    // deliberate.
    stopped = true;
    service.sendTerminate(PdfUtils.buildTerminateXml());
    try
    {
      if (engineType.equalsIgnoreCase("webkit")) {
        int i = service.getProcess().waitFor();
        if (i != 0)
          PdfLogger.log(Level.WARNING, "Failed to shutdown PDFg service at port " + service.getPort());
      }
    }
    catch (InterruptedException e)
    {
    }
  }

  private void restartService() {
    try {
      ServicePool pool = ServicePool.getPool(engineType);

      // A replacement is built under the pool lock and only while the pool has capacity. It goes
      // on the idle list at status 3 before it joins the full list. A start failure is only
      // logged, and no replacement is added.
      synchronized (pool) {
        if (pool.hasCapacity()) {
          ConversionService newService = pool.createService(engineType);
          newService.start();
          if (engineType.equalsIgnoreCase("webkit")) {
            newService.sendConfig(PdfUtils.buildInitialiseXml(service.getSettings()));
          }

          pool.getIdleServices().add(newService);
          newService.setStatus(3);

          pool.getServices().add(newService);
        }
      }
    } catch (PDFConversionException e) {
      PdfLogger.log(Level.SEVERE, "Failed to re-initialize PDFg service. Reason: " + e.getErrorMessage());
      PdfLogger.log(Level.SEVERE, e.getErrorDetails());
    }
  }

  private void removeService()
  {
    try
    {
      ServicePool pool = ServicePool.getPool(engineType);
      synchronized (pool) {
        pool.getServices().remove(service);
        pool.getIdleServices().remove(service);
      }
    } catch (PDFConversionException e) {
      PdfLogger.log(Level.SEVERE, "Failed to remove pdfgservice. Reason: " + e.getErrorMessage());
      PdfLogger.log(Level.SEVERE, e.getErrorDetails());
    }
  }

  private void reportCrash() {
    String crashLogPath = null;

    // A crash log is written only when a request was in progress.
    if (service.getCurrentRequest() == null) {
      return;
    }
    crashLogPath = PdfLogger.writeCrashLog(service.getCurrentRequest());

    if (crashLogPath == null) {
      return;
    }
    String message = "\n PDFg Service is crashed.Check the crash log " + crashLogPath + " for more details. \n";

    PdfLogger.log(Level.SEVERE, message);
  }

  private class ServiceMonitorThread extends Thread {
    private int idleLimit;

    public ServiceMonitorThread(int idleLimit) { this.idleLimit = idleLimit; }

    @Override
    public void run()
    {
      while ((!stopped) && (!crashed)) {
        if (recycleIfIdle()) {
          break;
        }
        if (recycleOnLimit()) {
          break;
        }

        try
        {
          Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
        }
      }
    }

    private boolean canRecycle() {
      try {
        return (service.getIdleTime() > idleLimit) && (service.getStatus() == 3) && (ServicePool.getPool(engineType).isOverCapacity());
      }
      catch (PDFConversionException e) {
        PdfLogger.log(Level.SEVERE, "Error while fetching service pool");
      }return false;
    }

    private boolean recycleIfIdle()
    {
      if (service.getStatus() == 3) {
        // Idle time grows by 100 per poll while status is 3 and resets to 0 otherwise, and it is
        // checked before being updated. With idleLimit 5000, the check first passes on the 52nd
        // idle poll, when it reads 5100.
        int i = (int)(service.getIdleTime() + 100L);
        if (canRecycle()) {
          // Removing the service before shutdown keeps the pool from handing out a service that is
          // being terminated.
          removeService();
          shutdownService();
          PdfLogger.log(Level.INFO, "PDFG Service running at port " + service.getPort() + " is recycled due to idletimeout.");

          return true;
        }
        service.setIdleTime(i);
      }
      else {
        service.setIdleTime(0);
      }
      return false;
    }

    private boolean recycleOnLimit() {
      if (engineType.equalsIgnoreCase("webkit")) {
        int i = service.getSettings().getMaxConversionsPerService();
        // Fires only once the count exceeds the limit and status is 3; for example, with a limit
        // of 50 it fires when the count reaches 51.
        if ((service.getConversionCount() > i) &&
          (service.getStatus() == 3)) {
          PdfLogger.log(Level.SEVERE, "Service reached max conversion limit running at port:" + service.getPort());

          PdfLogger.log(Level.SEVERE, "Current Conversion count: " + service.getConversionCount());
          PdfLogger.log(Level.SEVERE, "Max Conversion allowed: " + i);

          removeService();
          service.resetConversionCount();
          service.sendTerminate(PdfUtils.buildTerminateXml());
          int j = -1;
          try
          {
            j = service.getProcess().waitFor();
          }
          catch (InterruptedException e) {
            return false;
          }
          // Only a clean exit restarts here. stopped is not set, so the crash monitor takes a
          // non-zero exit and does its own restart. After an interrupt, polling goes on.
          if (j == 0) {
            restartService();
            return true;
          }
        }
      }

      return false;
    }
  }

  private class CrashMonitorThread extends Thread
  {
    private CrashMonitorThread()
    {
    }

    @Override
    public void run() {
      Process process = service.getProcess();

      int i = -1;
      try {
        // An interrupt leaves the code at -1, which is handled like a crash unless stopped is set.
        i = process.waitFor();
      }
      catch (InterruptedException e)
      {
      }

      if ((i != 0) && (!stopped)) {
        // Setting crashed ends the polling thread, and status -3 is set under the service lock
        // before the service is replaced.
        crashed = true;
        if (service.isTimedOut()) {
          PdfLogger.log(Level.SEVERE, "Service running at port " + service.getPort() + " is timed out during conversion. Service will be restarted.");
        }
        else
        {
          PdfLogger.log(Level.SEVERE, "Service is crashed running at port " + service.getPort());

          reportCrash();
        }

        synchronized (service) {
          service.setStatus(-3);
        }

        removeService();
        restartService();
      }
    }
  }
}
