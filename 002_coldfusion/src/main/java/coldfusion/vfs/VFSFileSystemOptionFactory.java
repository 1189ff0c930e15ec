package coldfusion.vfs;

/**
 * Limits and clean-up of the in-memory (ram://) file systems.
 */
public class VFSFileSystemOptionFactory {

    /** Removes the files of an application's in-memory file system ("" for the server's). */
    public static void cleanRAMFileSystem(String appName, boolean all) {
    }

    /** Applies a changed per-application memory limit. */
    public static void updatAppspecificMemory() {
    }
}
