package coldfusion.tagext.net;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A GET request that carries a body (cfhttp method="get" with a body param).
 */
public class GetRequestWithEntity extends HttpEntityEnclosingRequestBase {

    public GetRequestWithEntity(String url) {
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
