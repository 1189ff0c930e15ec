package coldfusion.server;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the API manager's classes: its own URLs first, then the server's loader.
 */
public class GrootClassLoader extends URLClassLoader {

    private final ClassLoader fallback;

    public GrootClassLoader(URL[] urls, ClassLoader parent, ClassLoader fallback) {
        super(urls, parent);
        this.fallback = fallback;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            return fallback.loadClass(name);
        }
    }
}
