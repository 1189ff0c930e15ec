package coldfusion.server.j2ee.sql.pool;

/**
 * Manager of the pooled JDBC connections. This server pools none, so there is nothing to clear.
 */
public class JDBCManager {

    private static final JDBCManager instance = new JDBCManager();

    public static JDBCManager getInstance() {
        return instance;
    }

    public void clearPools() {
    }
}
