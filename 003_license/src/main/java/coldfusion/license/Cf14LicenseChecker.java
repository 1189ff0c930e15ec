/*
 * Turns a serial-number key into a configured License object held by one shared instance.
 * createLicense strips the dashes from the serial and validates it against an enterprise key id
 * and license file. If that fails, it tries a standard pair instead, and it keeps the decoded
 * seats, version and product code in fields. The product code then picks a switch case that sets
 * edition type, language, trial, expiry or upgrade data on the License before fixed processor and
 * connection limits are added. lookupLicense caches per key, while isLicensed rebuilds on every
 * call, and both write the same shared fields.
 */
package coldfusion.license;

import java.io.IOException;
import java.util.Calendar;

final class Cf14LicenseChecker extends LicenseBase
{
  /**
   * Created on the first getInstance call; every caller then reads and writes the same license,
   * key and serial fields.
   */
  private static Cf14LicenseChecker instance = null;
  /**
   * Last License stored by createLicense, also returned by getCurrentLicense; null until a key has
   * been processed. The error paths that return new License(false) do not store that object here.
   */
  License license = null;
  /**
   * Becomes true only after a serial for a non-null, non-"Developer" key loads without throwing.
   * Nothing in the class sets it back to false, so after one success lookupLicense depends only on
   * the key comparison.
   */
  Boolean checked = Boolean.valueOf(false);
  /**
   * Key given to the most recent createLicense call, including calls that failed; lookupLicense
   * compares it by reference.
   */
  private String licenseName;
  /**
   * Same values as the literals passed to SerialValidator in loadLicenseFile for the first attempt
   * and the fallback attempt.
   */
  private static final int ENTERPRISE_KEY_ID = 185;
  private static final int STANDARD_KEY_ID = 187;
  /**
   * One Calendar reused by every expiring case. Calendar.set takes a zero-based month, so 5 means
   * the sixth month, while hour, minute and second keep their values from when this instance was
   * created.
   */
  private Calendar calendar = Calendar.getInstance();
  /**
   * Version reported by the last validation that got that far; it is passed as the second argument
   * of the License constructor.
   */
  int limit = 0;
  int seats = 0;
  /**
   * Product code decoded from the serial, which selects the switch case in createLicense. It keeps
   * its previous value when loading is skipped or fails.
   */
  int edition = 0;

  private Cf14LicenseChecker() {
  }

  /**
   * The first call creates the instance and later calls return that same object.
   */
  public static Cf14LicenseChecker getInstance() {
    if (instance == null)
      instance = new Cf14LicenseChecker();
    return instance;
  }

  /**
   * Product code from the last serial decoded, or 0 if none has been decoded yet.
   */
  public int getEdition()
  {
    return this.edition;
  }

  /**
   * Validates again on every call and returns only the validity flag. As a side effect it replaces
   * licenseName and, unless loading throws, the cached license.
   */
  boolean isLicensed(String key) {
    License license = createLicense(key);
    return license.isValid();
  }

  /**
   * The cached License is reused only once a serial has loaded and the very same String object is
   * passed again. An equal string held in a different object, or any call before the first
   * success, rebuilds it.
   */
  License lookupLicense(String key) {
    if ((!this.checked.booleanValue()) || (this.licenseName != key)) {
      this.license = createLicense(key);
    }
    return this.license;
  }

  /**
   * Returns whatever createLicense last stored, without rebuilding or checking it.
   */
  License getCurrentLicense() {
    return this.license;
  }

  /**
   * Loads the serial, builds a License from limit and seats, and configures it by product code.
   * For example, a fresh instance given "Developer" skips loading, so edition is still 0, the
   * switch falls to default, and the result is an invalid License.
   */
  private License createLicense(String key) {
    this.licenseName = key;

    try
    {
      // A null key or "Developer" in any letter case skips loading. The License below then uses
      // whatever limit, seats and edition earlier calls left behind.
      if ((key != null) && (!key.equalsIgnoreCase("Developer"))) {
        loadLicenseFile(key);
        this.checked = Boolean.valueOf(true);
      }
    }
    catch (Throwable e) {
      // Any failure yields an invalid License, including I/O errors, bad serials and a version
      // mismatch. Both this.license and checked are left as they were.
      return new License(false);
    }

    // Built before the product code is checked. When the switch reaches default, this field keeps
    // the unconfigured object even though the caller receives an invalid one.
    this.license = new License(key, this.limit, this.seats);

    // Apply the feature set for the edition code read from the serial number
    switch (this.edition)
    {
    case 1855217:
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1855216:
      this.license.setEditionType(2);
      this.license.setLanguage("ja");

      break;
    case 1875125:
      this.license.setEditionType(1);

      break;
    case 1875126:
      this.license.setEditionType(1);

      break;
    case 1875127:
      this.license.setEditionType(1);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1875103:
      // Expiring cases set the flag and then pass the shared calendar after moving it to the first
      // day of a month. Here 5 is the sixth month, 2 the third, 8 the ninth and 11 the twelfth.
      this.license.setExpiring(true);
      this.calendar.set(2024, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875104:
      this.license.setExpiring(true);
      this.calendar.set(2024, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875105:
      this.license.setExpiring(true);
      this.calendar.set(2023, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875106:
      this.license.setExpiring(true);
      this.calendar.set(2023, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875107:
      this.license.setExpiring(true);
      this.calendar.set(2023, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875122:
      this.license.setEditionType(1);
      this.license.setLanguage("ja");
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(14, 1));

      break;
    case 1875123:
      this.license.setEditionType(1);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(14, 1));

      break;
    case 1875124:
      this.license.setEditionType(1);
      this.license.setLanguage("ja");

      break;
    // Placed among the cases, but Java takes default only when no label matches, so the later
    // cases still work. An unknown product code, including 0 from a skipped load, returns an
    // invalid License before any limits are set.
    default:
      return new License(false);
    case 1875119:
      this.license.setEditionType(1);
      // Marks a trial but sets no trial-day count, unlike the trial cases further down that give
      // 30, 60, 90 or 120 days.
      this.license.setTrial(true);

      break;
    case 1875128:
      this.license.setEditionType(1);
      this.license.setLanguage("ja");

      break;
    case 1875129:
      this.license.setEditionType(1);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1875112:
      this.license.setExpiring(true);
      this.calendar.set(2022, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875111:
      this.license.setExpiring(true);
      this.calendar.set(2022, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875110:
      this.license.setExpiring(true);
      this.calendar.set(2022, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875109:
      this.license.setExpiring(true);
      this.calendar.set(2022, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875108:
      this.license.setExpiring(true);
      this.calendar.set(2023, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875115:
      this.license.setExpiring(true);
      this.calendar.set(2021, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875118:
      this.license.setExpiring(true);
      this.calendar.set(2020, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875114:
      this.license.setExpiring(true);
      this.calendar.set(2021, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875117:
      this.license.setExpiring(true);
      this.calendar.set(2020, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875113:
      this.license.setExpiring(true);
      this.calendar.set(2021, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1875116:
      this.license.setExpiring(true);
      this.calendar.set(2021, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(1);

      break;
    case 1855190:
      this.license.setExpiring(true);
      this.calendar.set(2024, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855209:
      this.license.setEditionType(2);

      break;
    case 1855208:
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1855189:
      this.license.setExpiring(true);
      this.calendar.set(2024, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855210:
      this.license.setEditionType(2);
      this.license.setLanguage("ja");
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(42, 1));

      break;
    case 1855215:
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(14, 2));

      break;
    case 1855214:
      this.license.setEditionType(2);
      this.license.setLanguage("ja");
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(14, 2));

      break;
    case 1855211:
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);
      this.license.setUpgrade(true);
      this.license.setUpgradeFrom(new License(42, 1));

      break;
    case 1855206:
      this.license.setEditionType(2);

      break;
    case 1855222:
      this.license.setTrial(true);
      // Trial cases differ only in day count and language; the default-language variants follow
      // the "ja" ones.
      this.license.setTrialDays(30);
      this.license.setEditionType(2);
      this.license.setLanguage("ja");

      break;
    case 1855220:
      this.license.setTrial(true);
      this.license.setTrialDays(60);
      this.license.setEditionType(2);
      this.license.setLanguage("ja");

      break;
    case 1855218:
      this.license.setTrial(true);
      this.license.setTrialDays(90);
      this.license.setEditionType(2);
      this.license.setLanguage("ja");

      break;
    case 1855224:
      this.license.setTrial(true);
      this.license.setLanguage("ja");
      this.license.setTrialDays(120);
      this.license.setEditionType(2);

      break;
    case 1855223:
      this.license.setTrial(true);
      this.license.setTrialDays(30);
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1855221:
      this.license.setTrial(true);
      this.license.setTrialDays(60);
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1855219:
      this.license.setTrial(true);
      this.license.setTrialDays(90);
      this.license.setEditionType(2);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);

      break;
    case 1855225:
      this.license.setTrial(true);
      this.license.setLanguage(License.DEFAULT_LANGUAGE);
      this.license.setTrialDays(120);
      this.license.setEditionType(2);

      break;
    case 1855207:
      this.license.setEditionType(2);

      break;
    case 1855205:
      this.license.setEditionType(2);
      this.license.setLanguage("ja");

      break;
    case 1855191:
      this.license.setExpiring(true);
      this.calendar.set(2023, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855192:
      this.license.setExpiring(true);
      this.calendar.set(2023, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855193:
      this.license.setExpiring(true);
      this.calendar.set(2023, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855194:
      this.license.setExpiring(true);
      this.calendar.set(2023, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855195:
      this.license.setExpiring(true);
      this.calendar.set(2022, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855198:
      this.license.setExpiring(true);
      this.calendar.set(2022, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855197:
      this.license.setExpiring(true);
      this.calendar.set(2022, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855196:
      this.license.setExpiring(true);
      this.calendar.set(2022, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855201:
      this.license.setExpiring(true);
      this.calendar.set(2021, 5, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855200:
      this.license.setExpiring(true);
      this.calendar.set(2021, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855199:
      this.license.setExpiring(true);
      this.calendar.set(2021, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855202:
      this.license.setExpiring(true);
      this.calendar.set(2021, 2, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855204:
      this.license.setExpiring(true);
      this.calendar.set(2020, 8, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);

      break;
    case 1855203:
      this.license.setExpiring(true);
      this.calendar.set(2020, 11, 1);
      this.license.setExpirationDate(this.calendar);
      this.license.setEditionType(2);
    }

    // Reached only for a recognized product code. Every such License gets a processor limit of 2
    // and a connection limit of 6, whatever its edition type.
    this.license.setProcessorLimit(2);

    this.license.setConnectionLimit(6);

    return this.license;
  }

  private void loadLicenseFile(String key)
    throws IOException, licensing.serial.core.SerialException
  {
    String sn = stripDashes(key);

    // createLicense never passes null here, but a key made only of dashes strips to an empty
    // string and is rejected.
    if ((sn == null) || (sn.length() == 0))
    {
      throw new licensing.serial.core.SerialException(0);
    }

    // Try the enterprise license file first, then fall back to the standard one
    byte[] licenseFile = readLicenseFile(sn, "coldfusion14_ent.sif");

    // Key id for the first validator; it equals ENTERPRISE_KEY_ID.
    int keyId = 185;

    licensing.serial.core.SerialValidator helper = new licensing.serial.core.SerialValidator(keyId);
    try
    {
      licensing.serial.core.ValidationResult rr = helper.validate(sn, licenseFile);
      // Seats, version and product code are stored before the version check. A serial that
      // validates but carries another version still overwrites these fields before the fallback
      // runs.
      this.seats = rr.seats;
      this.limit = rr.version;
      this.edition = ((int)helper.decode(sn).productCode);

      // Reject serial numbers issued for another product version
      if (rr.version != 14000000)
      {
        // Throwing here sends control into the fallback below, just as a failed validation does.
        // An IOException from reading the first file is not caught by this catch, so it skips the
        // fallback and reaches createLicense.
        throw new licensing.serial.core.SerialException(0);
      }
    }
    catch (licensing.serial.core.SerialException e) {
      // Second attempt, using the standard file and key id 187. It must also report version
      // 14000000 to succeed.
      licenseFile = readLicenseFile(sn, "coldfusion14_std.sif");

      keyId = 187;

      helper = new licensing.serial.core.SerialValidator(keyId);
      try
      {
        licensing.serial.core.ValidationResult rr = helper.validate(sn, licenseFile);
        this.seats = rr.seats;
        this.limit = rr.version;
        this.edition = ((int)helper.decode(sn).productCode);

        if (rr.version != 14000000)
          throw new licensing.serial.core.SerialException(0);
      }
      catch (licensing.serial.core.SerialException e2) {
        // Propagates to createLicense, which turns it into an invalid License. The seats, limit
        // and edition fields may keep values set by either attempt.
        throw e2;
      }
    }
  }

  /**
   * Returns the text with every '-' removed and all other characters kept, so "AB-12-CD" becomes
   * "AB12CD". Null is returned unchanged.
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
