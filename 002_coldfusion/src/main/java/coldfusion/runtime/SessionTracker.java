package coldfusion.runtime;

import coldfusion.runtime.session.SessionStorage;

/**
 * Keeps track of the server's sessions and the store they live in.
 */
public class SessionTracker {

    private static SessionStorage sessionStorage;

    public static void initSessionStorage(SessionStorage storage) {
        sessionStorage = storage;
    }

    public static SessionStorage getSessionStorage() {
        return sessionStorage;
    }
}
