package coldfusion.bootstrap;

/**
 * The class loader service of the "felixclassloader" bundle, which gives the server the
 * classes of the OSGi bundles.
 */
public interface FelixClassloader {
}
