/*
 * Stand-in for the online licensing server, run as a single-file Java program:
 * java LicenseServerStandIn.java [port]   (port 0 or none: a free port).
 * It listens on 127.0.0.1 only and refuses every request: any method and path is answered
 * 403 with {"error":"refused"}. It never activates, validates, answers a ping or signs anything.
 * The first line on stdout is "listening <port>"; then one line "refused <METHOD> <path>" per
 * request. The server's address reaches LicenseHttpClient through the system property
 * coldfusion.license.server.url, e.g. http://127.0.0.1:<port>/. The process ends when stdin closes.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            byte[] body = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            synchronized (System.out) {
                System.out.println("refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                System.out.flush();
            }
        });
        server.start();
        synchronized (System.out) {
            System.out.println("listening " + server.getAddress().getPort());
            System.out.flush();
        }
        while (System.in.read() != -1) {
            // runs until its parent closes stdin
        }
        server.stop(0);
    }
}
