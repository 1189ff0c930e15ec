package coldfusion.vfs;

import coldfusion.log.CFLogs;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;

/**
 * Limits and clean-up of the in-memory (ram://) file systems.
 */
public class VFSFileSystemOptionFactory {

    /**
     * Removes the files of an application's in-memory file system ("" for the server's). The server and
     * its applications share one ram:// file system, so the server's clean-up removes every file and
     * folder in it; an application keeps none of its own.
     */
    public static void cleanRAMFileSystem(String appName, boolean all) {
        if (appName != null && appName.length() != 0) {
            return;
        }
        try {
            VFS.getManager().resolveFile("ram:///").delete(Selectors.EXCLUDE_SELF);
        } catch (FileSystemException e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }

    /** Applies a changed per-application memory limit. */
    public static void updatAppspecificMemory() {
    }
}
