/*
 * Registers the server's fixed logs when the class loads; later lookups of these names return the
 * same objects.
 */
package coldfusion.log;

/**
 * The server's standing logs, each a file in the log directory.
 */
public class CFLogs {
    public static final Logger SERVER_LOG = Logger.getLogger("coldfusion.server", "server.log");
    public static final Logger APPLICATION_LOG = Logger.getLogger("coldfusion.application", "application.log");
    public static final Logger SCHEDULER_LOG = Logger.getLogger("coldfusion.scheduler", "scheduler.log");
    public static final Logger USAGEDATA_LOG = Logger.getLogger("coldfusion.usagedata", "usagedata.log");
    /**
     * Lookups are by name, so "coldfusion.licensingdata" writes licensing.log, not
     * licensingdata.log.
     */
    public static final Logger LICENSINGDATA_LOG = Logger.getLogger("coldfusion.licensingdata", "licensing.log");
}
