package coldfusion.centralconfig.client;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Watches the server's settings files in lib/ and pushes a changed one to the central configuration server,
 * once no change to lib/ has been seen for half a second; an empty file (being written) is not pushed.
 * A push marks the file's modification time; the event that marking raises is not pushed again.
 * Runs until its thread is interrupted.
 */
public class CFConfigFilesWatcher implements Runnable {

    public void run() {
        Path lib = Paths.get(ServiceFactory.getRuntimeService().getLibDir());
        Map<String, Long> pushed = new HashMap<String, Long>();
        Set<String> changed = new HashSet<String>();
        try (WatchService ws = FileSystems.getDefault().newWatchService()) {
            lib.register(ws, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
            while (!Thread.currentThread().isInterrupted()) {
                WatchKey key = changed.isEmpty() ? ws.take() : ws.poll(500, TimeUnit.MILLISECONDS);
                if (key == null) {
                    for (String name : changed) {
                        File f = lib.resolve(name).toFile();
                        Long marked = pushed.get(name);
                        if (f.length() == 0 || marked != null && marked.longValue() == f.lastModified()) {
                            continue;
                        }
                        try {
                            CentralConfigClientUtil.pushToCCS(f);
                            pushed.put(name, Long.valueOf(f.lastModified()));
                        } catch (Exception ex) {
                            CFLogs.SERVER_LOG.error(ex);
                        }
                    }
                    changed.clear();
                    continue;
                }
                for (WatchEvent<?> e : key.pollEvents()) {
                    Object name = e.context();
                    if (name instanceof Path && CentralConfigClientUtil.cfSettingsFiles.contains(name.toString())) {
                        changed.add(name.toString());
                    }
                }
                if (!key.reset()) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }
}
