/*
 * Validates a serial-number key and builds a License whose features depend on the product code
 * decoded from it, using a single shared instance. loadLicenseFile tries an enterprise key id and
 * file, then a standard pair, and accepts only a serial whose validation reports version 15000000.
 * It leaves seats, version and product code in fields for createLicense. createLicense builds the
 * License from those fields and looks up the product code in a switch that sets edition type,
 * language, trial days, expiry, upgrade source, or special or restricted flags. lookupLicense
 * returns the cached License unless the key object changed or no serial has loaded yet, while
 * isLicensed rebuilds each time.
 */
package coldfusion.license;

import java.io.IOException;
import java.util.Calendar;

final class Cf15LicenseChecker extends LicenseBase
{
  /**
   * Only instance, created lazily; all callers share its cached License and the serial values
   * decoded into its fields.
   */
  private static Cf15LicenseChecker instance = null;
  /**
   * Set by each createLicense that gets past loading, and read back by lookupLicense and
   * getCurrentLicense. The invalid License objects returned on error are not stored here.
   */
  License license = null;
  /**
   * Turned true after the first key that loads a serial without an exception. No code in the class
   * resets it, so later failed keys leave it true.
   */
  Boolean checked = Boolean.valueOf(false);
  /**
   * Assigned at the start of every createLicense, so it records the key even when that call fails.
   */
  private String licenseName;
  /**
   * These constants hold the same numbers that loadLicenseFile passes literally to the two
   * SerialValidator instances.
   */
  private static final int ENTERPRISE_KEY_ID = 185;
  private static final int STANDARD_KEY_ID = 187;
  /**
   * Shared by all expiring cases. Each one calls set with a year, a zero-based month and day 1, so
   * month 8 is the ninth month, and the time of day stays as it was when the Calendar was created.
   */
  private Calendar calendar = Calendar.getInstance();
  /**
   * Receives rr.version from validation and becomes the License constructor's second argument.
   */
  int limit = 0;
  /**
   * Seat count from the most recent validation; 0 before any.
   */
  int seats = 0;
  /**
   * Product code from the decoded serial that drives the switch in createLicense. It is not
   * cleared when a later load is skipped or throws.
   */
  int edition = 0;

  private Cf15LicenseChecker() {
  }

  /**
   * Creates the instance on first use and returns the same object on every later call.
   */
  public static Cf15LicenseChecker getInstance() {
    if (instance == null)
      instance = new Cf15LicenseChecker();
    return instance;
  }

  /**
   * Last decoded product code, or 0 if no serial has been decoded.
   */
  public int getEdition()
  {
    return this.edition;
  }

  /**
   * Runs the full load and configure path every time and reports only isValid. It also updates
   * licenseName and, unless loading throws, the cached license.
   */
  boolean isLicensed(String key) {
    License license = createLicense(key);
    return license.isValid();
  }

  /**
   * Builds anew when no serial has loaded yet or when key is not the identical String object last
   * used. Two equal strings created separately still count as different here.
   */
  License lookupLicense(String key) {
    if ((!this.checked.booleanValue()) || (this.licenseName != key)) {
      this.license = createLicense(key);
    }
    return this.license;
  }

  /**
   * No validation happens here; it returns the last stored License, or null if createLicense has
   * never stored one.
   */
  License getCurrentLicense() {
    return this.license;
  }

  /**
   * Steps run in a fixed order: load the serial into fields, construct from limit and seats,
   * configure by product code, then set limits. With a fresh instance and a null key, loading is
   * skipped, edition stays 0, and default returns an invalid License.
   */
  private License createLicense(String key) {
    this.licenseName = key;

    try
    {
      // Loading happens only for a non-null key other than "Developer", compared without regard to
      // case. Otherwise the fields keep values from earlier calls.
      if ((key != null) && (!key.equalsIgnoreCase("Developer"))) {
        loadLicenseFile(key);
        this.checked = Boolean.valueOf(true);
      }
    }
    catch (Throwable e) {
      // Catches every Throwable from loading, including I/O errors and version mismatches, and
      // returns an invalid License without touching this.license or checked.
      return new License(false);
    }

    // Stored before the switch runs. An unknown product code therefore leaves this field holding
    // an unconfigured License while the caller gets an invalid one.
    this.license = new License(key, this.limit, this.seats);

    // Apply the feature set for the edition code read from the serial number
    switch (this.edition)
    {
    case 1875147:
      this.license.setEditionType(1);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1875148:
      this.license.setEditionType(1);
      this.license.setLanguage("ja");

      break;
    case 1875149:
      this.license.setEditionType(1);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1875154:
      this.license.setEditionType(1);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);
      this.license.setUpgrade(true);
      // Upgrade cases mark the license as an upgrade and attach a separate License built from two
      // numbers as its upgrade source.
      this.license.setUpgradeFrom(new License(13, 1));

      break;
    case 1875153:
      this.license.setEditionType(1);
      this.license.setLanguage("ja");
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(13, 1));

      break;
    case 1875155:
      this.license.setEditionType(1);
      this.license.setLanguage("ja");
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(14, 1));

      break;
    case 1875156:
      this.license.setEditionType(1);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(14, 1));

      break;
    case 1875151:
      this.license.setEditionType(1);

      break;
    case 1875150:
      this.license.setEditionType(1);

      break;
    case 1875152:
      this.license.setEditionType(1);
      this.license.setLanguage("ja");

      break;
    case 1855226:
      this.license.setExpiring(true);
      // Expiring case: the shared calendar is moved to day 1 of a month and then passed to the
      // License. With zero-based months, 8 is the ninth month.
      this.calendar.set(2026, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855227:
      this.license.setEditionType(2);
      // Unlike the other edition 2 cases, this one sets the special-edition flag and no language.
      this.license.setSpecialEdition(true);

      break;
    case 1875001:
      this.license.setEditionType(1);
      // Trial flag with no day count, whereas the edition 2 trial cases below set 30, 60, 90 or
      // 120 days.
      this.license.setTrial(true);

      break;
    case 1855248:
      this.license.setEditionType(2);
      this.license.setLanguage("ja");
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(42, 1));

      break;
    case 1855250:
      this.license.setEditionType(2);
      this.license.setLanguage("ja");
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(14, 2));

      break;
    case 1855252:
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1855249:
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(42, 1));

      break;
    case 1855251:
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(14, 2));

      break;
    case 1855256:
      // Trial cases come in pairs differing only by language, one with the default language and
      // one with "ja".
      this.license.setTrial(true);
      this.license.setTrialDays(30);
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1855258:
      this.license.setTrial(true);
      this.license.setTrialDays(90);
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1855262:
      this.license.setTrial(true);
      this.license.setTrialDays(60);
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1855260:
      this.license.setTrial(true);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);
      this.license.setTrialDays(120);
      this.license.setEditionType(2);

      break;
    case 1855247:
      this.license.setEditionType(2);

      break;
    case 1855259:
      this.license.setTrial(true);
      this.license.setLanguage("ja");
      this.license.setTrialDays(120);
      this.license.setEditionType(2);

      break;
    case 1855257:
      this.license.setTrial(true);
      this.license.setTrialDays(30);
      this.license.setEditionType(2);
      this.license.setLanguage("ja");

      break;
    case 1855263:
      this.license.setTrial(true);
      this.license.setTrialDays(60);
      this.license.setEditionType(2);
      this.license.setLanguage("ja");

      break;
    case 1855261:
      this.license.setTrial(true);
      this.license.setTrialDays(90);
      this.license.setEditionType(2);
      this.license.setLanguage("ja");

      break;
    case 1855231:
      this.license.setExpiring(true);
      this.calendar.set(2023, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855232:
      this.license.setExpiring(true);
      this.calendar.set(2024, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855230:
      this.license.setExpiring(true);
      this.calendar.set(2023, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855228:
      this.license.setExpiring(true);
      this.calendar.set(2023, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855229:
      this.license.setExpiring(true);
      this.calendar.set(2023, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1875139:
      this.license.setExpiring(true);
      this.calendar.set(2024, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875141:
      this.license.setExpiring(true);
      this.calendar.set(2025, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875142:
      this.license.setExpiring(true);
      this.calendar.set(2025, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875143:
      this.license.setExpiring(true);
      this.calendar.set(2025, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875144:
      this.license.setExpiring(true);
      this.calendar.set(2026, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875145:
      this.license.setExpiring(true);
      this.calendar.set(2026, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875146:
      this.license.setExpiring(true);
      this.calendar.set(2026, 11, 1);
      // Month 11 is the twelfth month, since Calendar counts months from 0.
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875140:
      this.license.setExpiring(true);
      this.calendar.set(2025, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875136:
      this.license.setExpiring(true);
      this.calendar.set(2024, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875135:
      this.license.setExpiring(true);
      this.calendar.set(2023, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875132:
      this.license.setExpiring(true);
      this.calendar.set(2023, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875133:
      this.license.setExpiring(true);
      this.calendar.set(2023, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875134:
      this.license.setExpiring(true);
      this.calendar.set(2023, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875130:
      this.license.setExpiring(true);
      this.calendar.set(2026, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875137:
      this.license.setExpiring(true);
      this.calendar.set(2024, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875138:
      this.license.setExpiring(true);
      this.calendar.set(2024, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1855233:
      this.license.setExpiring(true);
      this.calendar.set(2024, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855234:
      this.license.setExpiring(true);
      this.calendar.set(2024, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855235:
      this.license.setExpiring(true);
      this.calendar.set(2024, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855236:
      this.license.setExpiring(true);
      this.calendar.set(2025, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855237:
      this.license.setExpiring(true);
      this.calendar.set(2025, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855238:
      this.license.setExpiring(true);
      this.calendar.set(2025, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855239:
      this.license.setExpiring(true);
      this.calendar.set(2025, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855240:
      this.license.setExpiring(true);
      this.calendar.set(2026, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855241:
      this.license.setExpiring(true);
      this.calendar.set(2026, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855242:
      this.license.setExpiring(true);
      this.calendar.set(2026, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855243:
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1855244:
      this.license.setEditionType(2);

      break;
    case 1855245:
      this.license.setEditionType(2);
      // Only this case sets the restricted-edition flag.
      this.license.setRestrictedEdition(true);

      break;
    case 1855246:
      this.license.setEditionType(2);
      this.license.setLanguage("ja");

      break;
    case 1855253:
      this.license.setEditionType(2);
      this.license.setLanguage("ja");

      break;
    case 1855254:
      this.license.setEditionType(2);
      this.license.setLanguage("ja");
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(13, 2));

      break;
    case 1855255:
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(13, 2));

      break;
    // Any product code not listed above, including 0 left by a skipped load, returns an invalid
    // License, so the limits below are never applied to it.
    default:
      return new License(false);
    }

    // Every recognized product code ends here, so all valid licenses share a processor limit of 2
    // and a connection limit of 6.
    this.license.setProcessorLimit(2);

    this.license.setConnectionLimit(6);

    return this.license;
  }

  private void loadLicenseFile(String key)
    throws IOException, licensing.serial.core.SerialException
  {
    String sn = stripDashes(key);

    // The null test does not fire for calls from createLicense, which already excludes null. A key
    // of only dashes becomes empty and is rejected here.
    if ((sn == null) || (sn.length() == 0))
    {
      throw new licensing.serial.core.SerialException(0);
    }

    // Try the enterprise license file first, then fall back to the standard one
    byte[] licenseFile = readLicenseFile(sn, "coldfusion15_ent.sif");

    // First validator's key id; the same value as ENTERPRISE_KEY_ID.
    int keyId = 185;

    licensing.serial.core.SerialValidator helper = new licensing.serial.core.SerialValidator(keyId);
    try
    {
      licensing.serial.core.ValidationResult rr = helper.validate(sn, licenseFile);
      // Fields are written before the version test. A serial that validates for another version
      // still overwrites them before control moves to the standard attempt.
      this.seats = rr.seats;
      this.limit = rr.version;
      this.edition = ((int)helper.decode(sn).productCode);

      // Reject serial numbers issued for another product version
      if (rr.version != 15000000)
      {
        // Throwing SerialException here leads into the standard-file attempt below. An IOException
        // from the first readLicenseFile is not a SerialException, so it bypasses the fallback
        // entirely.
        throw new licensing.serial.core.SerialException(0);
      }
    }
    catch (licensing.serial.core.SerialException e) {
      // Fallback uses the standard file with key id 187 and must also report version 15000000.
      licenseFile = readLicenseFile(sn, "coldfusion15_std.sif");

      keyId = 187;

      helper = new licensing.serial.core.SerialValidator(keyId);
      try
      {
        licensing.serial.core.ValidationResult rr = helper.validate(sn, licenseFile);
        this.seats = rr.seats;
        this.limit = rr.version;
        this.edition = ((int)helper.decode(sn).productCode);

        if (rr.version != 15000000)
          throw new licensing.serial.core.SerialException(0);
      }
      catch (licensing.serial.core.SerialException e2) {
        // Sent on to createLicense, which converts it into an invalid License. The seats, limit
        // and edition fields may still hold values from either attempt.
        throw e2;
      }
    }
  }

  /**
   * Copies every character except '-', so "AB-12-CD" yields "AB12CD"; spaces and other separators
   * are kept. Null comes back as null.
   */
  private String stripDashes(String inStr)
  {
    if (inStr == null)
    {
      return inStr;
    }

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < inStr.length(); i++) {
      char c = inStr.charAt(i);

      if (c != '-') {
        sb.append(c);
      }
    }

    return sb.toString();
  }
}
