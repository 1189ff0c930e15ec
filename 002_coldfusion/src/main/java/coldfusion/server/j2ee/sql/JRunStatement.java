package coldfusion.server.j2ee.sql;

import java.sql.Statement;

/**
 * A statement of the server's own JDBC pool, wrapping the driver's statement.
 */
public abstract class JRunStatement implements Statement {

    public abstract Statement getNativeStatement();
}
