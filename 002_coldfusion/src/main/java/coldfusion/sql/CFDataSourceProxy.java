/*
 * Wraps a CFDataSource so callers get connections and the login timeout through it, while the
 * definition behind it stays out of reach: unwrap always fails and isWrapperFor always answers
 * false.
 */
package coldfusion.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A datasource handed to callers that are not the administrator: connections only, not its settings.
 */
public class CFDataSourceProxy implements DataSource {

    private final CFDataSource ds;

    public CFDataSourceProxy(CFDataSource ds) {
        this.ds = ds;
    }

    public Connection getConnection() throws SQLException {
        // Both connection calls go straight to the wrapped source, so its disabled check and
        // stored credentials still apply.
        return ds.getConnection();
    }

    public Connection getConnection(String username, String password) throws SQLException {
        return ds.getConnection(username, password);
    }

    public PrintWriter getLogWriter() {
        return null;
    }

    public void setLogWriter(PrintWriter out) {
    }

    public void setLoginTimeout(int seconds) {
        ds.setLoginTimeout(seconds);
    }

    public int getLoginTimeout() {
        return ds.getLoginTimeout();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Refusing every interface keeps callers from unwrapping to CFDataSource and its
        // getDataSourceDef.
        throw new SQLException(iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return false;
    }
}
