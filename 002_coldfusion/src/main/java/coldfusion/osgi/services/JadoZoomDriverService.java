package coldfusion.osgi.services;

/**
 * The service of the JadoZoom driver module bundle, looked up in the OSGi container.
 */
public interface JadoZoomDriverService {

    boolean allowJadoZoomOEM();

    void setJadoZoomLoaded(boolean loaded);

    boolean isJadoZoomLoaded();

    boolean isInstanceOfJadoZoom(Object connection);
}
