package coldfusion.server.j2ee.sql;

import java.sql.Connection;

/**
 * A pooled connection handed out by the server's own JDBC pool, wrapping the driver's connection.
 */
public abstract class JRunConnectionHandle implements Connection {

    public abstract Connection getPhysicalConnection();

    public abstract boolean isJDBC4Supported();
}
