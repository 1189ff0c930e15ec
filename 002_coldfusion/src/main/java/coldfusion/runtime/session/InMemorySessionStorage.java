package coldfusion.runtime.session;

/**
 * Sessions kept in this server's memory (the default store).
 */
public class InMemorySessionStorage implements SessionStorage {
}
