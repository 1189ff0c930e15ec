package coldfusion.log;

import coldfusion.util.RB;

import java.io.File;

/**
 * The logging service: sets the directory the logs write to.
 * No setting is read from the settings file the callers name.
 */
public class LogService {

    private final String logDirectory;

    public LogService(File config, String logDirectory) {
        this.logDirectory = logDirectory;
    }

    public void start() throws Exception {
        File dir = new File(logDirectory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Exception(RB.getString(this, "LogService.nodir", dir.getPath()));
        }
        Logger.logDirectory = dir.getPath();
    }

    public void stop() {
    }

    /** The log of a name, e.g. "coldfusion.http" writing http.log. */
    public Logger getLogger(String name) {
        String file = name.startsWith("coldfusion.") ? name.substring("coldfusion.".length()) : name;
        return Logger.getLogger(name, file + ".log");
    }

    /** A log named by the cflog tag's file attribute. */
    public Logger getUserLog(String file) {
        file = new File(file).getName();
        if (file.toLowerCase().endsWith(".log")) {
            file = file.substring(0, file.length() - 4);
        }
        return Logger.getLogger("user." + file, file + ".log");
    }
}
