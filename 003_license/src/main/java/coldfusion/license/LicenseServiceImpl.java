package coldfusion.license;

import coldfusion.license.UsageAnalytics.utils.UsageLogger;
import coldfusion.log.CFLogs;
import coldfusion.server.LicenseService;
import coldfusion.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Decides the edition at start. The serial is the "sn" property of lib/license.properties; the
 * Cf15, Cf14 and Sif checkers check it in turn. No serial, "Developer", a refused serial or an
 * expired licence give the Developer edition. Edition 2 is Enterprise and edition 1 Standard (the
 * 1855xxx codes match the enterprise key id 185, the 1875xxx codes the standard key id 187).
 * Usage is checked for an online licence: a cached activation response whose signature checks.
 */
public class LicenseServiceImpl implements LicenseService {

    static final String SERIAL_PROPERTY = "sn";

    private final File licenseFile;
    private String licenseKey;
    private License license;
    private int scenarioKey = 0;

    public LicenseServiceImpl(File licenseFile) {
        this.licenseFile = licenseFile;
    }

    public void start() {
        Properties props = new Properties();
        if (licenseFile != null && licenseFile.exists()) {
            try (InputStream in = new FileInputStream(licenseFile)) {
                props.load(in);
            } catch (IOException | IllegalArgumentException e) { // IllegalArgumentException: a malformed Unicode escape
                CFLogs.SERVER_LOG.error(RB.getString(this, "LicenseService.message.read-error", licenseFile.getPath()));
            }
        }
        setLicenseKey(props.getProperty(SERIAL_PROPERTY));
    }

    public void stop() {
        if (UsageLogger.isInitialized()) {
            UsageLogger.getInstance().shutdown();
        }
    }

    /** Loads the cached online licence; only a signed response for this machine counts. */
    public void init() {
        Integer key = new LicenseManager(getServerHome()).loadCachedLicense(Boolean.TRUE);
        scenarioKey = key == null ? 0 : key.intValue();
    }

    public void activateCFWithOfflineResponseForServerless(String path) {
        Integer key = new LicenseManager(getServerHome()).readLambdaScenarioKey(path);
        scenarioKey = key == null ? 0 : key.intValue();
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String key) {
        if (key != null && key.trim().length() == 0) {
            key = null;
        }
        licenseKey = key;
        license = null;
        if (key == null || key.equalsIgnoreCase("Developer")) {
            return;
        }
        License checked = checkSerial(key);
        if (!checked.isValid()) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "LicenseService.message.invalid-serial"));
        } else if (checked.isExpired()) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "LicenseService.message.expired-serial"));
        } else {
            license = checked;
        }
    }

    public boolean isEntKey(String key) {
        if (key == null) {
            return false;
        }
        License checked = checkSerial(key);
        return checked.isValid() && !checked.isExpired() && !checked.isDevelopment() && checked.getEditionType() == 2;
    }

    public boolean isCheckUsage() {
        return scenarioKey > 0;
    }

    public boolean isDeveloper() {
        return license == null || license.isDevelopment();
    }

    public boolean isEnterprise() {
        return !isDeveloper() && license.getEditionType() == 2;
    }

    public boolean isStandard() {
        return !isDeveloper() && license.getEditionType() == 1;
    }

    public String getEdition() {
        if (isDeveloper()) {
            return "Developer";
        }
        if (license.isTrial()) {
            return "Evaluation";
        }
        return isEnterprise() ? "Enterprise" : "Standard";
    }

    /** The expiry date of an expiring licence, else "". */
    public Object getExpirationDate() {
        if (license != null && license.isExpiring()) {
            return license.getExpirationDate().getTime();
        }
        return "";
    }

    private License checkSerial(String key) {
        License checked = Cf15LicenseChecker.getInstance().lookupLicense(key);
        if (!checked.isValid()) {
            checked = Cf14LicenseChecker.getInstance().lookupLicense(key);
        }
        if (!checked.isValid()) {
            checked = new SifLicenseChecker().checkLicense(key);
        }
        return checked;
    }

    private String getServerHome() {
        return licenseFile == null ? null : licenseFile.getAbsoluteFile().getParent();
    }
}
