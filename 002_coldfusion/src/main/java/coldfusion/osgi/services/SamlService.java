package coldfusion.osgi.services;

/**
 * The service of the SAML module bundle, looked up in the OSGi container.
 */
public interface SamlService {

    void addPasswordObserver();
}
