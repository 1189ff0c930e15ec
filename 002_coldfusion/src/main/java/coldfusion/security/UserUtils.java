package coldfusion.security;

import coldfusion.filter.FusionContext;

/**
 * The logged-in user of the current request.
 */
public class UserUtils {

    /** The user name cflogin set for the current request, or null. */
    public static String getAuthUser() {
        FusionContext ctx = FusionContext.getCurrent();
        return ctx == null || ctx.getSecureTable() == null ? null : ctx.getSecureTable().getUserName();
    }
}
