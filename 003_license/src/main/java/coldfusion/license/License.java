/*
 * Holds the outcome of a licence check: a validity flag plus the product, version, edition, trial,
 * expiry, upgrade and limit fields that a checker fills through the constructors and setters.
 * Every constructor except License(boolean) marks the licence valid, and the other fields keep
 * Java defaults until set. isExpired is the only computed answer, derived from the expiring flag,
 * the stored date and the current time; the rest are plain getters and setters.
 */
package coldfusion.license;

import java.util.Calendar;
import java.util.Date;

/**
 * What a licence check found: validity, edition (1 or 2, see LicenseServiceImpl), trial, expiry,
 * upgrade and limits. Built by LicenseBase and the serial checkers; new License(false) is a
 * refused serial.
 */
public class License {

    /**
     * Copied into language when an object is built; the eight-argument constructor then overwrites
     * it with its own argument, even a null one.
     */
    public static String DEFAULT_LANGUAGE = "en";

    /**
     * Set only by a constructor; no setter changes it, so validity is fixed once the object
     * exists.
     */
    private boolean valid;
    private String serial;
    private int product;
    private int locale;
    private int version;
    private int build;
    private String language = DEFAULT_LANGUAGE;
    private String country;
    private boolean free;
    private boolean trial;
    private int trialDays;
    /**
     * Stays 0 until set; the licence service reads 2 as Enterprise and 1 as Standard, so 0 counts
     * as neither.
     */
    private int editionType;
    private boolean expiring;
    /**
     * Null unless set; isExpired treats an expiring licence with no date as already expired.
     */
    private Calendar expirationDate;
    private int expirationOffset;
    private boolean upgrade;
    /**
     * The licence an upgrade starts from; setUpgradeFrom and setBaseLicense both write this same
     * field.
     */
    private License baseLicense;
    private int processorLimit;
    private int connectionLimit;
    private boolean specialEdition;
    private boolean restrictedEdition;
    private boolean development;
    private int licenseType;

    /**
     * new License(false) is a refused serial: every other field keeps its default, and language is
     * "en".
     */
    public License(boolean valid) {
        this.valid = valid;
    }

    public License(int product, int locale, int version, boolean trial) {
        this(true);
        this.product = product;
        this.locale = locale;
        this.version = version;
        this.trial = trial;
    }

    /**
     * Chains through the four-argument constructor, so valid is true and product, locale, version
     * and trial are set there first.
     */
    public License(int product, int locale, int version, String language, String country,
                   boolean isFree, boolean trial, License baseLicense) {
        this(product, locale, version, trial);
        this.language = language;
        this.country = country;
        this.free = isFree;
        this.baseLicense = baseLicense;
    }

    /** A legacy serial that passed LicenseBase.parseLicenseKey. */
    public License(String serial, String prefix, int majorVersion, int productID, int serialNum, int productNum) {
        // Only serial, majorVersion and productNum are kept; prefix, productID and serialNum are
        // accepted but not stored.
        this(true);
        this.serial = serial;
        this.version = majorVersion;
        this.product = productNum;
    }

    /** A serial that the serial library validated: its version and its seats (build for .sif data). */
    public License(String serial, int version, int build) {
        this(true);
        this.serial = serial;
        this.version = version;
        this.build = build;
    }

    /** The licence an upgrade serial upgrades from: a version and its edition. */
    public License(int version, int editionType) {
        this(true);
        this.version = version;
        this.editionType = editionType;
    }

    public boolean isValid() {
        return valid;
    }

    public String getSerial() {
        return serial;
    }

    public int getEditionType() {
        return editionType;
    }

    public void setEditionType(int editionType) {
        this.editionType = editionType;
    }

    /**
     * Writes the same field as setEditionType.
     */
    public void setProductEdition(int editionType) {
        setEditionType(editionType);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isExpiring() {
        return expiring;
    }

    public void setExpiring(boolean expiring) {
        this.expiring = expiring;
    }

    public Calendar getExpirationDate() {
        return expirationDate;
    }

    /** Keeps a copy: the checkers reuse one Calendar for every serial they check. */
    public void setExpirationDate(Calendar expirationDate) {
        this.expirationDate = expirationDate == null ? null : (Calendar) expirationDate.clone();
    }

    /** True when the licence expires and its date has passed. */
    public boolean isExpired() {
        // Example: expiring with yesterday's date gives after(now) false, so expired; a date
        // tomorrow is not expired. A date equal to now counts as expired, since only a strictly
        // later date passes. When expiring is false this is always false, whatever the date.
        return expiring && (expirationDate == null || !expirationDate.getTime().after(new Date()));
    }

    public void setExpirationOffset(int expirationOffset) {
        this.expirationOffset = expirationOffset;
    }

    public void setUpgrade(boolean upgrade) {
        this.upgrade = upgrade;
    }

    public void setUpgradeFrom(License baseLicense) {
        setBaseLicense(baseLicense);
    }

    public void setBaseLicense(License baseLicense) {
        this.baseLicense = baseLicense;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public void setTrialDays(int trialDays) {
        this.trialDays = trialDays;
    }

    public void setProcessorLimit(int processorLimit) {
        this.processorLimit = processorLimit;
    }

    public void setConnectionLimit(int connectionLimit) {
        this.connectionLimit = connectionLimit;
    }

    public void setSpecialEdition(boolean specialEdition) {
        this.specialEdition = specialEdition;
    }

    public void setRestrictedEdition(boolean restrictedEdition) {
        this.restrictedEdition = restrictedEdition;
    }

    public boolean isDevelopment() {
        return development;
    }

    public void setDevelopment(boolean development) {
        this.development = development;
    }

    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }
}
