/*
 * Opens JDBC connections for one datasource definition: the constructor loads the driver class the
 * definition names, and each getConnection call hands the definition's URL and a user/password
 * property set to DriverManager. The no-argument form uses the stored username and the decrypted
 * password; a disabled datasource refuses every connection.
 */
package coldfusion.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The connections of one datasource: its JDBC driver class loaded, each connection opened with its URL and login.
 */
public class CFDataSource implements DataSource {

    private final DataSourceDef def;
    private int loginTimeout;

    public CFDataSource(DataSourceDef def) throws SQLException {
        this.def = def;
        if (def.getClassName() != null && def.getClassName().length() > 0) {
            try {
                // Loading the class lets a driver register itself with DriverManager; a null or
                // blank class name skips this and relies on drivers already registered.
                Class.forName(def.getClassName());
            } catch (ClassNotFoundException e) {
                throw new SQLException(e.toString(), e);
            }
        }
    }

    public DataSourceDef getDataSourceDef() {
        return def;
    }

    public Connection getConnection() throws SQLException {
        return getConnection(def.getUsername(), def.getPassword());
    }

    public Connection getConnection(String username, String password) throws SQLException {
        // A disabled datasource fails with its name as the message before any driver is asked.
        if (!def.isConnectionEnabled) {
            throw new SQLException(def.getName());
        }
        Properties p = new Properties();
        // Null credentials are left out of the properties rather than set to empty strings.
        if (username != null) {
            p.setProperty("user", username);
        }
        if (password != null) {
            p.setProperty("password", password);
        }
        return DriverManager.getConnection(def.getUrl(), p);
    }

    public PrintWriter getLogWriter() {
        return null;
    }

    public void setLogWriter(PrintWriter out) {
    }

    public void setLoginTimeout(int seconds) {
        loginTimeout = seconds;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException(iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
