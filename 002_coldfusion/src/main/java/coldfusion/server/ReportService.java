package coldfusion.server;

/**
 * The report module, as the server starts and calls it.
 */
public interface ReportService {
}
