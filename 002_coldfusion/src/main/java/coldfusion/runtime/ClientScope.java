/*
 * Holds the client id pair, cfid and cftoken, for the CLIENT scope and answers name lookups
 * through resolveName. isNew reports true and isClientIdFromUrl reports false, as the fields are
 * set at construction.
 */
package coldfusion.runtime;

/**
 * The CLIENT scope.
 */
public class ClientScope extends Scope {

    private final String cfid;
    private final String cftoken;
    private boolean isNew = true;
    private boolean idFromUrl;

    public ClientScope(String cfid, String cftoken) {
        this.cfid = cfid;
        this.cftoken = cftoken;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isClientIdFromUrl() {
        return idFromUrl;
    }

    /** "urltoken" gives the URL parameters that carry the client id. */
    public String resolveName(String name) {
        if ("urltoken".equalsIgnoreCase(name)) {
            // Gives CFID and CFTOKEN as URL parameters joined by an ampersand. Any other name is
            // read from the scope and converted with Cast._String, so a struct or array value
            // throws ComplexObjectException.
            return "CFID=" + cfid + "&CFTOKEN=" + cftoken;
        }
        return Cast._String(get(name));
    }
}
