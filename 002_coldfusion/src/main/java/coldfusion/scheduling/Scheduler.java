/*
 * Owns one timer thread that start creates and stop cancels; synchronization keeps repeated calls
 * to one timer.
 */
package coldfusion.scheduling;

import coldfusion.server.SchedulerService;

import java.util.Timer;

/**
 * The scheduler's timer thread: running from start to stop.
 */
public class Scheduler implements SchedulerService {

    private Timer timer;

    public synchronized void start() {
        if (timer == null) {
            // The true flag makes it a daemon thread, so it does not keep the JVM running.
            timer = new Timer("scheduler", true);
        }
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer takes no new tasks, so clearing the field lets a later start build
            // a fresh one.
            timer = null;
        }
    }
}
