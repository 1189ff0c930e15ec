package coldfusion.tagext.net;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The settings of a connection pool for cfhttp (the server's default pool is built from the
 * runtime's HTTP pooling settings); createPool builds the pooled client. Timeouts are in
 * milliseconds; 0 leaves them unset.
 */
public class HTTPPoolTag {
    private int maxTotal = 20;
    private int maxPerRoute = 2;
    private int timeout = 0;
    private int idleTimeout = 0;

    public HTTPPoolTag() {
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public void setMaxPerRoute(int maxPerRoute) {
        this.maxPerRoute = maxPerRoute;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public CFHTTPClientWrapper createPool() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        manager.setMaxTotal(this.maxTotal);
        manager.setDefaultMaxPerRoute(this.maxPerRoute);
        return new CFHTTPClientWrapper(manager, this.timeout, this.idleTimeout);
    }
}
