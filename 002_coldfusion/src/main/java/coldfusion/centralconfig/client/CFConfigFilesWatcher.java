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
import java.util.Map;

/**
 * Watches the server's settings files in lib/ and pushes a changed one to the central configuration server.
 * A push marks the file's modification time; the event that marking raises is not pushed again.
 * Runs until its thread is interrupted.
 */
public class CFConfigFilesWatcher implements Runnable {

    public void run() {
        Path lib = Paths.get(ServiceFactory.getRuntimeService().getLibDir());
        Map<String, Long> pushed = new HashMap<String, Long>();
        try (WatchService ws = FileSystems.getDefault().newWatchService()) {
            lib.register(ws, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
            while (!Thread.currentThread().isInterrupted()) {
                WatchKey key = ws.take();
                for (WatchEvent<?> e : key.pollEvents()) {
                    Object name = e.context();
                    if (name instanceof Path && CentralConfigClientUtil.cfSettingsFiles.contains(name.toString())) {
                        File f = lib.resolve((Path) name).toFile();
                        Long marked = pushed.get(f.getName());
                        if (marked != null && marked.longValue() == f.lastModified()) {
                            continue;
                        }
                        try {
                            CentralConfigClientUtil.pushToCCS(f);
                            pushed.put(f.getName(), Long.valueOf(f.lastModified()));
                        } catch (Exception ex) {
                            CFLogs.SERVER_LOG.error(ex);
                        }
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
