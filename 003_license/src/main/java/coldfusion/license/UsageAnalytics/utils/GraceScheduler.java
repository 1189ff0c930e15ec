package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The job that ends a grace period. One job at a time is active: getInstance returns it, or
 * schedules a new one for the given deadline (epoch ms). When it runs, the grace period is over:
 * the licence that needed the licence server is dropped and the server goes on as the Developer
 * edition, the edition it has without a licence (developer and evaluation editions are left as
 * they are, as in UsageCacheTimer).
 */
public class GraceScheduler extends TimerTask {

    private static GraceScheduler instance = null;
    private static Timer timer = null;

    private final long scheduledTime;
    private boolean active = true;

    private GraceScheduler(long scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public static synchronized GraceScheduler getInstance(long epochMs) {
        if (instance == null || !instance.active) {
            instance = new GraceScheduler(epochMs);
            if (timer == null) {
                timer = new Timer("GraceScheduler", true);
            }
            timer.schedule(instance, new Date(epochMs));
        }
        return instance;
    }

    public static synchronized boolean isActive() {
        return instance != null && instance.active;
    }

    public static synchronized long getScheduledTime() {
        return instance == null ? -1 : instance.scheduledTime;
    }

    public void run() {
        cancel();
        CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseManager.class, "LicenseDataLog.message.endingGrace"));
        LicenseService ls = ServiceFactory.getLicenseService();
        if (ls != null && !(ls.isDeveloper() || "evaluation".equalsIgnoreCase(ls.getEdition()))) {
            ls.setLicenseKey(null);
        }
    }

    public boolean cancel() {
        synchronized (GraceScheduler.class) {
            active = false;
        }
        return super.cancel();
    }
}
