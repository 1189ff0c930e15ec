package coldfusion.rds;

/**
 * Remote development service access. Remote development is not served here: no request is RDS-authenticated.
 */
public class RdsServlet {

    public static boolean getAuthenticated() {
        return false;
    }
}
