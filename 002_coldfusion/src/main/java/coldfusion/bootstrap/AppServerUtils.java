package coldfusion.bootstrap;

/**
 * The servlet container the server runs in. The containers the start treats
 * specially have their own type numbers; this server runs in Jetty, which is
 * none of them: type 0, version 0.
 */
public class AppServerUtils {

    public static int getAppServerType() {
        return 0;
    }

    public static int getAppServerVersion() {
        return 0;
    }
}
