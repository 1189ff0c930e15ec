/*
 * Starts the configuration server from stubs/ccs as a separate Java process and collects its
 * output lines for tests to wait on. The constructor blocks until the first line says the process
 * is listening. A daemon thread then appends each later line to a thread-safe list. reported polls
 * that list, and close stops the process.
 */
package coldfusion.centralconfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs the configuration-server stand-in (stubs/ccs) at the port a ccs.properties gives, and keeps what it reports. */
class CentralConfigServerProcess implements AutoCloseable {

    private final Process process;
    /**
     * Copy-on-write so that reported can iterate while the reader thread appends.
     */
    final List<String> lines = new CopyOnWriteArrayList<String>();

    CentralConfigServerProcess(File ccsProperties) throws Exception {
        // Runs the file as a single Java source program on the same Java installation as the
        // tests; stderr is merged into stdout, so errors show up in lines too.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ccs/CentralConfigServerStandIn.java", ccsProperties.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        // A null first line means the process ended before printing anything.
        if (first == null || !first.startsWith("listening ")) {
            throw new IllegalStateException("configuration-server stand-in did not start: " + first);
        }
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread never keeps the test JVM alive; it ends when the process's output
        // closes.
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits up to the given seconds for the stand-in to report a line starting with prefix. */
    boolean reported(String prefix, int seconds) throws InterruptedException {
        // Runs seconds × 20 polls of 50 ms, so 5 seconds gives 100 polls. Each poll scans all
        // lines, so a matching line from an earlier test also counts.
        for (int i = 0; i < seconds * 20; i++) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    public void close() {
        process.destroy();
    }
}
