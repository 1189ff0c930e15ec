package coldfusion.tagext.io;

import java.io.File;

/**
 * File helpers of the file tags.
 */
public class FileUtils {

    /** Deletes a directory and, when recurse is true, all it holds. */
    public static boolean deleteDirectory(String path, boolean recurse) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null && recurse) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    deleteDirectory(children[i].getPath(), true);
                } else {
                    children[i].delete();
                }
            }
        }
        return dir.delete();
    }
}
