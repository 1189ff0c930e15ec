package coldfusion.sql;

import java.sql.SQLException;

/**
 * A datasource could not be set up.
 */
public class DataSourceCreateException extends RuntimeException {

    public final String dsn;

    public DataSourceCreateException(SQLException cause, String dsn) {
        super(dsn + ": " + cause.getMessage(), cause);
        this.dsn = dsn;
    }
}
