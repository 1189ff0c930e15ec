package coldfusion.server;

/**
 * The COM module, as the server starts and calls it.
 */
public interface COMService {
}
