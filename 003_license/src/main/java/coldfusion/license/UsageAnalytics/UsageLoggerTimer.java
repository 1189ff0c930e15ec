package coldfusion.license.UsageAnalytics;

import coldfusion.license.UsageAnalytics.utils.UsageLogger;

import java.util.TimerTask;

/**
 * The usage-data task that CFService schedules when the licence service checks usage: each run
 * records an event in the usage log of the server root and uploads the log.
 */
public class UsageLoggerTimer extends TimerTask {

    private static UsageLoggerTimer timer = null;

    private final String cfRoot;
    private volatile boolean sending = true;

    private UsageLoggerTimer(String cfRoot) {
        this.cfRoot = cfRoot;
    }

    public static synchronized UsageLoggerTimer getTimer(String cfRoot) {
        if (timer == null) {
            timer = new UsageLoggerTimer(cfRoot);
        }
        return timer;
    }

    public void run() {
        if (!sending) {
            return;
        }
        // a logger already configured keeps its grace setting
        UsageLogger logger = UsageLogger.isInitialized() ? UsageLogger.getInstance() : UsageLogger.getInstance(cfRoot, Boolean.FALSE);
        if (logger != null) {
            logger.recordEvent(UsageLogger.USAGE_EVENT);
            logger.syncUsage();
        }
    }

    /** No more uploads from this task. */
    public void stopSend() {
        sending = false;
    }

    /** Cancels the task; the next getTimer makes a new one. */
    public void stop() {
        cancel();
        synchronized (UsageLoggerTimer.class) {
            if (timer == this) {
                timer = null;
            }
        }
    }
}
