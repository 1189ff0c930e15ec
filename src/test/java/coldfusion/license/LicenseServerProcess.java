/*
 * Launches a separate JVM running the licence server under stubs/licenseserver, reads the port it
 * announces, and points LicenseHttpClient at it through a system property. A daemon thread then
 * collects every later output line into refused, which refusedRequest polls. close clears the
 * property and ends the child process.
 */
package coldfusion.license;

import coldfusion.license.UsageAnalytics.utils.LicenseHttpClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the refusing licence-server stand-in (stubs/licenseserver) and points LicenseHttpClient at it. */
class LicenseServerProcess implements AutoCloseable {

    private final Process process;
    /**
     * Written by the reader thread and read by test threads at the same time, hence a
     * copy-on-write list.
     */
    final List<String> refused = new CopyOnWriteArrayList<String>();

    LicenseServerProcess() throws Exception {
        // Merging stderr into stdout lets a startup error become the first line shown in the
        // exception, and one thread drains both streams.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/licenseserver/LicenseServerStandIn.java", "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("listening ")) {
            throw new IllegalStateException("licence-server stand-in did not start: " + first);
        }
        System.setProperty(LicenseHttpClient.SERVER_URL_PROPERTY, "http://127.0.0.1:" + first.substring(10) + "/");
        // Keeps draining output so the child never blocks on a full pipe; the read fails or ends
        // once the process is destroyed.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    refused.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits a moment for the stand-in to report the request it refused. */
    boolean refusedRequest(String path) throws InterruptedException {
        // Polls up to 50 times 20 ms, about one second.
        for (int i = 0; i < 50; i++) {
            if (refused.contains("refused POST " + path)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public void close() {
        System.clearProperty(LicenseHttpClient.SERVER_URL_PROPERTY);
        process.destroy();
    }
}
