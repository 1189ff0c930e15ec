package coldfusion.server;

/**
 * The ORM search module, as the server starts and calls it.
 */
public interface ORMSearchService {
}
