package coldfusion.server.j2ee;

import coldfusion.server.CFService;

/**
 * What the security service needs to know of the servlet container the server runs in.
 */
public class SecurityHelper {

    public SecurityHelper(CFService service, boolean isJRun) {
    }
}
