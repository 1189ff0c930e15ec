/*
 * Writes a license.properties under a fresh temporary root, starts LicenseServiceImpl on it and
 * registers it with ServiceFactory, as the server start does. The tests then check the edition
 * flags the service reports, query the individual serial checkers directly, and call
 * LicenseManager.checkCFImport against whatever service is registered. The global registration is
 * cleared after each test.
 */
package coldfusion.license;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 2 and 5: the edition decided at start, a refused serial, and CFIMPORT for the edition. */
class LicenseServiceImplTest {

    @TempDir
    Path root;

    /** As CFService.setupLicense does it. */
    private LicenseService setupLicense(String properties) throws Exception {
        // createDirectories tolerates an existing folder, so the loop in
        // malformedSerialsAreRefused can call this repeatedly on the same root.
        Path lib = Files.createDirectories(root.resolve("lib"));
        File lfile = lib.resolve("license.properties").toFile();
        // With null no file is written at all, which is the no-serial case.
        if (properties != null) {
            Files.writeString(lfile.toPath(), properties);
        }
        LicenseService ls = new LicenseServiceImpl(lfile);
        ls.start();
        // Registered globally because ServiceFactory.getLicenseService() and LicenseManager read
        // it from there.
        ServiceFactory.setLicenseService(ls);
        return ls;
    }

    @AfterEach
    void clear() {
        // Without this a later test, such as the first checkCFImport call, would see a service
        // left from an earlier test.
        ServiceFactory.setLicenseService(null);
    }

    @Test
    void noSerialGivesDeveloperEdition() throws Exception {
        LicenseService ls = setupLicense(null);
        assertTrue(ServiceFactory.getLicenseService().isDeveloper());
        assertFalse(ls.isStandard());
        assertFalse(ls.isEnterprise());
        assertFalse(ls.isCheckUsage());
        assertEquals("Developer", ls.getEdition());
        // With no serial the expiration date is the empty string, not null, while the licence key
        // is null.
        assertEquals("", ls.getExpirationDate());
        assertNull(ls.getLicenseKey());
    }

    @Test
    void serialIsRefusedByEveryCheckerAndServerGoesOnAsDeveloper() throws Exception {
        String serial = "1234-5678-9012-3456-7890-1234";
        LicenseService ls = setupLicense("sn=" + serial + "\n");
        // The serial is kept as read even though no checker accepts it.
        assertEquals(serial, ls.getLicenseKey());
        assertTrue(ls.isDeveloper());
        assertEquals("Developer", ls.getEdition());
        assertFalse(ls.isEntKey(serial));

        // Each checker is asked directly, so the Developer result above cannot come from just one
        // of them refusing.
        assertFalse(Cf15LicenseChecker.getInstance().isLicensed(serial));
        assertFalse(Cf14LicenseChecker.getInstance().lookupLicense(serial).isValid());
        assertFalse(new SifLicenseChecker().isValid(serial));
    }

    @Test
    void unreadableLicenseFileGivesDeveloperEdition() throws Exception {
        // The test expects a file that cannot be read to give Developer edition rather than a
        // failed start.
        LicenseService ls = setupLicense("sn=C:\\users\\ops\\2961-4417-8023\n"); // a backslash before u: a malformed Unicode escape
        assertTrue(ls.isDeveloper());
        assertEquals("Developer", ls.getEdition());
    }

    @Test
    void malformedSerialsAreRefused() throws Exception {
        // blank: no serial; dashes only: empty after stripping; "Developer": the developer key
        for (String serial : new String[] { "   ", "-----", "Developer", "developer" }) {
            // Each pass overwrites the same file and starts a new service, so nothing carries over
            // between serials.
            LicenseService ls = setupLicense("sn=" + serial + "\n");
            assertTrue(ls.isDeveloper(), serial);
            assertFalse(Cf15LicenseChecker.getInstance().lookupLicense(serial).isValid(), serial);
            assertFalse(new SifLicenseChecker().checkLicense(serial).isValid(), serial);
        }
        // A null serial must also be refused rather than throw.
        assertFalse(Cf14LicenseChecker.getInstance().lookupLicense(null).isValid());
    }

    @Test
    void legacySerialParserRejectsMalformedSerials() {
        // Covers null, a short string, 24 letters with no dashes, a missing first dash, a letter
        // inside a digit group, and well-formed grouping that still does not pass.
        LicenseBase base = new LicenseBase();
        for (String serial : new String[] { null, "short", "ABCDEFGHIJKLMNOPQRSTUVWX", "123456X12345-12345-12345",
                "123456-12A45-12345-12345", "123456-12345-12345-12345" }) {
            assertFalse(base.parseLicenseKey(serial).isValid(), String.valueOf(serial));
        }
    }

    @Test
    void cfImportIsAnsweredForTheEdition() throws Exception {
        LicenseManager.checkCFImport(); // no licence service yet: nothing to refuse
        setupLicense(null);
        LicenseManager.checkCFImport(); // Developer edition: CFIMPORT allowed
        // The call above must not throw for Developer, and the edition it was checked against is
        // confirmed here.
        assertTrue(ServiceFactory.getLicenseService().isDeveloper());
    }
}
