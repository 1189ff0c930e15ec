/*
 * Delegates to the loader of this class, is shared as one lazily made instance, and holds the OSGi
 * bundles' class loader service once that is set.
 */
package coldfusion.bootstrap;

/**
 * Class loader of the server's own classes.
 */
public class BootstrapClassLoader extends ClassLoader {

    private static BootstrapClassLoader instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized BootstrapClassLoader instance() {
        if (instance == null)
            instance = new BootstrapClassLoader(BootstrapClassLoader.class.getClassLoader());
        return instance;
    }

    public BootstrapClassLoader(ClassLoader parent) {
        super(parent);
    }

    private static FelixClassloader felixClassloader;

    public static void setFelixClassloader(FelixClassloader loader) {
        felixClassloader = loader;
    }
}
