package coldfusion.server;

/**
 * The mail spool module, as the server starts and calls it.
 */
public interface MailSpoolService {

    void start() throws ServiceException;

    void stop() throws ServiceException;
}
