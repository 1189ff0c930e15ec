package coldfusion.runtime.session;

/**
 * Where the server keeps its session scopes.
 */
public interface SessionStorage {
}
