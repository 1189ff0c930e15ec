package coldfusion.server;

/**
 * The HTML-to-PDF module, as the server starts and calls it.
 */
public interface PDFGService {

    void start() throws ServiceException;
}
