package coldfusion.server.j2ee.sql;

import java.sql.CallableStatement;

/**
 * A callable statement of the server's own JDBC pool, wrapping the driver's statement.
 */
public abstract class JRunCallableStatement implements CallableStatement {

    public abstract CallableStatement getNativeCallableStatement();
}
