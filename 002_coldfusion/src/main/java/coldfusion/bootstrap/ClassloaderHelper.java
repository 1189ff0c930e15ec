/*
 * Turns a comma-separated list of folders into class-path URLs through one shared instance.
 */
package coldfusion.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds class paths from folders.
 */
public class ClassloaderHelper {

    private static final ClassloaderHelper instance = new ClassloaderHelper();

    public static ClassloaderHelper getInstance() {
        return instance;
    }

    /** For each folder in a comma-separated list: the folder, then the jars in it. */
    public URL[] getURLs(String folders) throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        // Entries are trimmed, and anything that is not a directory is skipped. Only the top level
        // is scanned, and only names ending in lower-case .jar are added. Example: "lib, ext"
        // gives lib/, its jars, then ext/ and its jars.
        for (String folder : folders.split(",")) {
            File dir = new File(folder.trim());
            if (!dir.isDirectory()) {
                continue;
            }
            urls.add(dir.toURI().toURL());
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().endsWith(".jar")) {
                    urls.add(files[i].toURI().toURL());
                }
            }
        }
        return urls.toArray(new URL[0]);
    }
}
