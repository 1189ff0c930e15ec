package coldfusion.tagext.net;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A DELETE request that can carry a body (form fields or a body param).
 */
public class CustomHttpDelete extends HttpEntityEnclosingRequestBase {

    public CustomHttpDelete(String url) {
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
