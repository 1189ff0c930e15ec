/*
 * Holds one session's id, whether it is a J2EE session, and whether it is new or had its id from
 * the URL; resolveName answers urltoken itself and reads every other name from the scope's own
 * values.
 */
package coldfusion.runtime;

/**
 * The SESSION scope.
 */
public class SessionScope extends Scope {

    private final String sessionId;
    private final boolean j2ee;
    private boolean isNew = true;
    private boolean idFromURL;

    public SessionScope(String sessionId, boolean j2ee) {
        this.sessionId = sessionId;
        this.j2ee = j2ee;
    }

    public boolean IsJ2eeSession() {
        return j2ee;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isIdFromURL() {
        return idFromURL;
    }

    /** "urltoken" gives the URL parameter that carries the session id. */
    public String resolveName(String name) {
        if ("urltoken".equalsIgnoreCase(name)) {
            // For session id abc this gives jsessionid=abc; any other name goes through get and
            // Cast._String.
            return "jsessionid=" + sessionId;
        }
        return Cast._String(get(name));
    }
}
