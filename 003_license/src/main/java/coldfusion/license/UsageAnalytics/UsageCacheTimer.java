/*
 * Tracks a grace period as an expiry time in epoch milliseconds, held either by an active
 * GraceScheduler or in a file named graceFileName under a given directory. manageGracePeriod first
 * asks isGraceExpired. On expiry it runs the scheduler job, unless the license service reports a
 * developer or evaluation edition. Otherwise it keeps the file in step with an active scheduler,
 * or starts one from the file or from timeToStartAt. resetGrace cancels any active job, removes
 * the file and logs the reset. A stored value of -1 means no expiry is recorded.
 */
package coldfusion.license.UsageAnalytics;

import coldfusion.license.LicenseManager;
import coldfusion.license.UsageAnalytics.utils.GraceFileReader;
import coldfusion.license.UsageAnalytics.utils.GraceFileWriter;
import coldfusion.license.UsageAnalytics.utils.GraceScheduler;
import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.File;
import java.time.Instant;

public class UsageCacheTimer {

    /**
     * Every method here builds its file path from this name, so changing it redirects all of them.
     */
    public static String graceFileName = "cf-libgp.jar";

    /**
     * Checks whether the grace period has expired and handles it,
     * otherwise records and schedules the grace period.
     *
     * @param path (Path to directory to store grace file)
     * @param timeToStartAt (Time you would like the grace period to start)
     */
    public static void manageGracePeriod(String path, long timeToStartAt){
        boolean inGrace = false;
        GraceFileReader reader = new coldfusion.license.UsageAnalytics.utils.GraceFileReader();
        String tempFilePath = path + File.separator + graceFileName;
        long preExistingGracePeriod = 0;
        long timeToExpire = 0;
        File licenseFile = new File(tempFilePath);

        // True only when a recorded expiry exists and has already passed.
        inGrace = isGraceExpired(path);
        if(inGrace){
            // Without a license service, the expiry is only logged and no job runs.
            if (ServiceFactory.getLicenseService() == null) {
                CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseManager.class, "LicenseDataLog.message.endingGrace"));
            }
            else if (!(ServiceFactory.getLicenseService().isDeveloper()
                    || ServiceFactory.getLicenseService().getEdition().equalsIgnoreCase("evaluation"))) {
                // The job obtained for timeToStartAt is run at once on this thread.
                GraceScheduler currentJob = coldfusion.license.UsageAnalytics.utils.GraceScheduler.getInstance(timeToStartAt);
                currentJob.run();
            }
        } else {
            if(GraceScheduler.isActive()){
                //If exists, check start time;
                //delete and create if different
                //else, if it does not exist write out a new one
                long previousScheduledTime = GraceScheduler.getScheduledTime();
                // The scheduler's time wins: a file holding a different time is deleted and
                // rewritten with the scheduler's value.
                if (licenseFile.exists()) {
                    preExistingGracePeriod = reader.readGraceTime("", tempFilePath);
                    if(preExistingGracePeriod != previousScheduledTime){
                        licenseFile.delete();
                        GraceFileWriter.writeGraceTime(previousScheduledTime, tempFilePath);
                    }
                } else {
                    GraceFileWriter.writeGraceTime(previousScheduledTime, tempFilePath);
                }
            } else {
                if (licenseFile.exists()) {
                    preExistingGracePeriod = reader.readGraceTime("", tempFilePath);
                    // The earlier of the stored time and timeToStartAt is kept, with -1 treated as
                    // nothing stored. For example, stored 500 and start 800 keeps 500, while
                    // stored 900 and start 800 restarts at 800.
                    if (preExistingGracePeriod == - 1 || preExistingGracePeriod > timeToStartAt) {
                        CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseManager.class, "LicenseDataLog.message.startingGrace"));
                        timeToExpire = timeToStartAt;
                    } else {
                        CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseManager.class, "LicenseDataLog.message.runningInGrace"));
                        timeToExpire = preExistingGracePeriod;
                    }
                    GraceFileWriter.writeGraceTime(timeToExpire, tempFilePath);
                } else {
                    CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseManager.class, "LicenseDataLog.message.startingGrace"));
                    GraceFileWriter.writeGraceTime(timeToStartAt, tempFilePath);
                    timeToExpire = timeToStartAt;
                }
                // The returned instance is not kept; only what getInstance does with timeToExpire
                // matters here.
                GraceScheduler.getInstance(timeToExpire);
                }
            }
        }

    /**
     * Resets the grace period.
     *
     * @param graceFilePath (Path to directory where .jar is located)
     */
    public static boolean resetGrace(String graceFilePath){
        if(GraceScheduler.isActive()){
            //If we are resetting the grace period, scheduler should know about it
            GraceScheduler currentjob = coldfusion.license.UsageAnalytics.utils.GraceScheduler.getInstance((long) 0);
            currentjob.cancel();}
        String tempFilePath = graceFilePath + File.separator + graceFileName;
        File licenseFile = new File(tempFilePath);
        if(licenseFile.exists()){
            licenseFile.delete();
        }
       // If the delete left the file in place, -1 is written into it, which isGraceExpired reads
       // as no recorded expiry.
       if(licenseFile.exists()){
            GraceFileWriter.writeGraceTime(-1, tempFilePath);
        }
        if(ServiceFactory.getLicenseService() != null && (ServiceFactory.getLicenseService().isDeveloper()
                || ServiceFactory.getLicenseService().getEdition().equalsIgnoreCase("evaluation"))){
            // For developer or evaluation editions, the current key is set again on the license
            // service.
            ServiceFactory.getLicenseService().setLicenseKey(ServiceFactory.getLicenseService().getLicenseKey());
        }
        CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseManager.class, "LicenseDataLog.message.resettingGrace"));
        // Always returns true, whether or not a file existed.
        return true;
    }

    /** Starts or keeps the grace period that ends at epochMs (LicenseManager's name). */
    public static void setTimeout(String serverHome, long epochMs){
        manageGracePeriod(serverHome, epochMs);
    }

    /** Ends the grace period (LicenseManager's name). */
    public static void clearTimeout(String serverHome){
        resetGrace(serverHome);
    }

    /** Starts or keeps the grace period that ends at epochMs (UsageLogger's name). */
    public static void storeGraceDeadline(String dir, long epochMs){
        manageGracePeriod(dir, epochMs);
    }

    /** Ends the grace period (UsageLogger's name). */
    public static void clearGraceDeadline(String dir){
        resetGrace(dir);
    }

    public static boolean isGraceActive(){
        return isAnalyticsActive();
    }

    public static boolean hasGraceDeadline(String dir){
        return new File(dir + File.separator + graceFileName).exists();
    }

    public static boolean isAnalyticsActive(){
        if(GraceScheduler.isActive()){
            return true;
        }
        return false;
    }

    public static boolean isGraceExpired(String path){
        GraceFileReader reader = new coldfusion.license.UsageAnalytics.utils.GraceFileReader();
        String graceFile = path + File.separator + UsageCacheTimer.graceFileName;
        File licenseFile = new File(graceFile);
        long timeToExpire = -1;
        // When a scheduler is active, its time is used and the file is not read.
        if(isAnalyticsActive()){
            timeToExpire = GraceScheduler.getScheduledTime();
        }else if (licenseFile.exists()){
            timeToExpire = reader.readGraceTime("", graceFile);
        }
        // -1 means nothing recorded. Otherwise the grace period has expired only when the expiry
        // is strictly earlier than the current epoch milliseconds.
        if(timeToExpire != -1 && timeToExpire < Instant.now().toEpochMilli()){
            return true;
        }
            return false;
    }
}
