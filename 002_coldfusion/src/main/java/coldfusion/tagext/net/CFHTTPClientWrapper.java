package coldfusion.tagext.net;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * A pooled HTTP client shared by cfhttp calls. Each call's choices come as attributes of its
 * context: a redirect is followed only when "redirect" is set; the "ntlm", "clientcert" and
 * "clientcertpassword" attributes are not acted on (the pool's connections share one TLS setup).
 */
public class CFHTTPClientWrapper {
    private final PoolingHttpClientConnectionManager manager;
    private final CloseableHttpClient client;
    private volatile boolean closed = false;

    CFHTTPClientWrapper(PoolingHttpClientConnectionManager manager, int timeout, int idleTimeout) {
        this.manager = manager;
        RequestConfig.Builder config = RequestConfig.custom().setCookieSpec("ignoreCookies");
        if (timeout > 0) {
            config.setConnectTimeout(timeout).setSocketTimeout(timeout);
        }
        HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(manager).setDefaultRequestConfig(config.build())
                .setRedirectStrategy(new DefaultRedirectStrategy() {
                    @Override
                    public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
                        return Boolean.TRUE.equals(context.getAttribute("redirect")) && super.isRedirected(request, response, context);
                    }
                });
        if (idleTimeout > 0) {
            builder.evictIdleConnections(idleTimeout, TimeUnit.MILLISECONDS);
        }
        this.client = builder.useSystemProperties().build();
    }

    public CloseableHttpClient getHttpClient() {
        return this.client;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void close() {
        this.closed = true;
        try {
            this.client.close();
        } catch (IOException e) {
            // the manager is shut down below regardless
        }
        this.manager.shutdown();
    }
}
