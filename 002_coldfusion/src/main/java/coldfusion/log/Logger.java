/*
 * Keeps one log per name in a shared table and appends each message to its file as a stamped line.
 * Writes go through one class-wide lock, and the file is resolved on every write from the
 * directory that LogService.start sets.
 */
package coldfusion.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * A named log writing lines to one file in the log directory that the
 * logging service set (server.log for "coldfusion.server"). Until the
 * service has started, lines go to the standard error stream.
 */
public class Logger {

    /**
     * Keyed by log name. The first file name given for a name sticks; a later call naming another
     * file gets the existing log.
     */
    private static final Hashtable loggers = new Hashtable();

    static String logDirectory;

    private final String fileName;

    private Logger(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Synchronized so two threads asking for the same new name get one object.
     */
    static synchronized Logger getLogger(String name, String fileName) {
        Logger l = (Logger) loggers.get(name);
        if (l == null) {
            l = new Logger(fileName);
            loggers.put(name, l);
        }
        return l;
    }

    /** Whether the named log exists and has a directory to write to. */
    public static boolean isLogger(String name) {
        // Also false for a registered name while no directory is set.
        return logDirectory != null && loggers.containsKey(name);
    }

    public File getFile() {
        // Resolved per call, so a log created before the service started writes to its file once
        // the directory exists.
        return logDirectory == null ? null : new File(logDirectory, fileName);
    }

    public boolean isLoggingEnabled() {
        return true;
    }

    public void debug(Object message) { log("DEBUG", null, message, null); }
    public void debug(Object message, Throwable t) { log("DEBUG", null, message, t); }
    public void info(Object message) { log("INFO", null, message, null); }
    public void info(Object message, Throwable t) { log("INFO", null, message, t); }
    public void warn(Object message) { log("WARN", null, message, null); }
    public void warn(Object message, Throwable t) { log("WARN", null, message, t); }
    public void error(Object message) { log("ERROR", null, message, null); }
    public void error(Object message, Throwable t) { log("ERROR", null, message, t); }
    public void fatal(Object message) { log("FATAL", null, message, null); }
    public void fatal(Object message, Throwable t) { log("FATAL", null, message, t); }

    /** A line from the cflog tag: level as the tag takes it ("information", "warning", ...). */
    public void applog(String level, String application, String message) {
        // Upper-cased, so "information" is written as INFORMATION.
        log(level.toUpperCase(), application, message, null);
    }

    private void log(String level, String application, Object message, Throwable t) {
        // error(e) writes e's toString as the message, then its stack trace.
        if (message instanceof Throwable && t == null) {
            t = (Throwable) message;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
          .append(' ').append(level)
          .append(" [").append(Thread.currentThread().getName()).append("] ");
        if (application != null) {
            sb.append(application).append(": ");
        }
        sb.append(message);
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            // Trimmed so the trace's trailing newline does not leave a blank line before the
            // separator added on write.
            sb.append(System.lineSeparator()).append(sw.toString().trim());
        }
        File f = getFile();
        if (f == null) {
            System.err.println(sb);
            return;
        }
        // The class lock keeps whole lines from different threads and logs from mixing. Each write
        // opens the file in append mode and closes it.
        synchronized (Logger.class) {
            try (FileWriter w = new FileWriter(f, true)) {
                w.write(sb.append(System.lineSeparator()).toString());
            } catch (IOException e) {
                // On a write failure the line goes to standard error; the exception itself is not
                // reported.
                System.err.println(sb);
            }
        }
    }
}
