package coldfusion.server;

/**
 * The licence service that CFService.setupLicense starts: it decides the edition that the rest of
 * the server asks for.
 */
public interface LicenseService {

    void start();

    void stop();

    void init();

    boolean isCheckUsage();

    boolean isEnterprise();

    boolean isDeveloper();

    boolean isStandard();

    String getEdition();

    Object getExpirationDate();

    String getLicenseKey();

    void setLicenseKey(String key);

    boolean isEntKey(String key);
}
