/*
 * Sends a JSON POST to a path under the licence server's base URL and returns the response text.
 * The public post methods all end in send: a JSONObject is serialised with toString, and a Map is
 * first wrapped in a JSONObject. Each call opens its own connection and closes it in the finally
 * block. Errors are logged and come back as null rather than as exceptions.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts to the licence server, whose base URL is the system property
 * coldfusion.license.server.url (no default: without it there is no licence server). Bodies are
 * JSON. The answer body is returned for a 2xx status; null means the server was not reached or
 * refused the request, which callers treat alike.
 */
public class LicenseHttpClient {

    public static final String SERVER_URL_PROPERTY = "coldfusion.license.server.url";
    /**
     * The timeout is set separately for connecting and for reading, so a slow server can block the
     * caller for about twice this long.
     */
    private static final int TIMEOUT_MS = 30000;

    public String postJson(String path, JSONObject body) {
        return send(path, body == null ? null : body.toString());
    }

    public String post(String path, JSONObject body) {
        return postJson(path, body);
    }

    /**
     * The map's keys become the top-level JSON keys. A null map sends an empty body.
     */
    public String post(String path, Map params) {
        return send(path, params == null ? null : new JSONObject(params).toString());
    }

    private String send(String path, String body) {
        // The property is read on every call, so a change at run time applies to the next request.
        String base = System.getProperty(SERVER_URL_PROPERTY);
        if (base == null || base.trim().length() == 0) {
            return null;
        }
        base = base.trim();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base.endsWith("/") ? base + path : base + "/" + path).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                // A null body still sends the POST, with nothing in it.
                if (body != null) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // A status outside 200 to 299 is logged with the path and the code, and its body is
            // never read.
            if (status < 200 || status > 299) {
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseManager.class, "LicenseDataLog.message.requestRefused", path + " (HTTP " + status + ")"));
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // This branch covers bad URLs, timeouts and connection failures, so every one of them
            // is logged as "server unreachable".
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseManager.class, "LicenseDataLog.message.licensingServerUnreachable"));
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
