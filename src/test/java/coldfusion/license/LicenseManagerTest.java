/*
 * Checks LicenseManager against a LicenseServerProcess that refuses requests and records which
 * paths it refused. Online calls come back as failures. A cached cfLicense.json whose signature
 * does not verify is rejected, and one for another identifier is deleted. Malformed or missing
 * input reads as 0 or null. Each test builds its manager over a lib directory in its own temporary
 * root.
 */
package coldfusion.license;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.license.UsageAnalytics.utils.LicenseHttpClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: activation, validation, ping and activation usage reach the licence server through
 * LicenseHttpClient and get its refusal; a cached licence whose signature does not check is
 * rejected. The stand-in refuses everything and no certificate is in certs/.
 */
class LicenseManagerTest {

    static LicenseServerProcess server;

    /**
     * Not static, so each test gets a fresh directory and cached files do not carry over.
     */
    @TempDir
    Path root;

    @BeforeAll
    static void startServer() throws Exception {
        server = new LicenseServerProcess();
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private LicenseManager manager() throws Exception {
        return new LicenseManager(Files.createDirectories(root.resolve("lib")).toString());
    }

    /** A cfLicense.json for this machine whose signature is not a signature of its data. */
    private Path cacheLicense(LicenseManager lm, String identifier, String scenarioType) throws Exception {
        // Creates the manager's config directory if needed; identifier and scenarioType go into
        // the JSON as given, with a config asking for usage every hour.
        Path config = Files.createDirectories(Path.of(lm.getConfigDir()));
        Path file = config.resolve("cfLicense.json");
        Files.writeString(file, "{\"data\":{\"identifier\":\"" + identifier + "\",\"scenarioKey\":\"7\","
                + "\"scenarioType\":\"" + scenarioType + "\",\"config\":{\"requireUsage\":true,\"logFrequencyInHrs\":1}},"
                + "\"signatures\":[\"bm90IGEgc2lnbmF0dXJl\"]}");
        return file;
    }

    @Test
    void onlineCallsAreRefusedByTheLicenceServer() throws Exception {
        LicenseManager lm = manager();

        // A refused activation returns 0 and writes no cache file.
        assertEquals(0, lm.activateLicense("1234-5678-9012-3456-7890-1234", null).intValue());
        assertTrue(server.refusedRequest("/v2/activate"));
        assertFalse(Files.exists(Path.of(lm.getConfigDir(), "cfLicense.json")));

        assertFalse(lm.isServerHealthy());
        assertTrue(server.refusedRequest("/ping"));

        // A refused usage query returns a map with error 1 rather than throwing.
        Map<String, Object> usage = lm.getActivationUsage(lm.getSecondaryIdentifier(), 0L, System.currentTimeMillis());
        assertEquals(1, usage.get("error"));
    }

    @Test
    void cachedLicenceWithoutValidSignatureIsRejected() throws Exception {
        LicenseManager lm = manager();
        cacheLicense(lm, lm.getSecondaryIdentifier(), "CLOUD_ONLINE_HOURLY");

        // The signature does not verify, so the cache is invalid, the yearly check fails and the
        // scenario key reads as 0 although the data says 7.
        assertFalse(lm.isCachedLicenseValid());
        assertFalse(lm.isCloudYearlyLicense());
        assertEquals(0, lm.readScenarioKey(lm.readCachedLicenseJson()).intValue());
        // the identifiers match, so it is validated online, and the refusal rejects it too
        assertEquals(0, lm.loadCachedLicense(Boolean.TRUE).intValue());
        assertTrue(server.refusedRequest("/v2/validate"));
    }

    @Test
    void cachedLicenceOfAnotherMachineIsDeleted() throws Exception {
        LicenseManager lm = manager();
        Path file = cacheLicense(lm, "ANOTHER-MACHINE", "CLOUD_ONLINE_HOURLY");

        assertFalse(lm.isCachedLicenseValid());
        // The identifier belongs to another machine, so loading returns 0 and deletes the file.
        assertEquals(0, lm.loadCachedLicense(Boolean.FALSE).intValue());
        assertFalse(Files.exists(file));
    }

    @Test
    void malformedResponsesAreRejected() throws Exception {
        LicenseManager lm = manager();
        // Text that is not JSON gives key 0; data without a signatures list gives a null type even
        // though the data names one.
        assertEquals(0, lm.readScenarioKey("not json").intValue());
        assertNull(lm.readScenarioType("{\"data\":{\"scenarioType\":\"CLOUD_ONLINE_YEARLY\"}}"));

        Path lambda = Files.createDirectories(root.resolve("lambda")).resolve("ResponseCode.json");
        // A lambda file whose signature does not verify and a file that does not exist both read
        // as 0.
        Files.writeString(lambda, "{\"data\":{\"mode\":\"LAMBDA\",\"scenarioKey\":\"3\"},\"signatures\":[\"bm90IGEgc2lnbmF0dXJl\"]}");
        assertEquals(0, lm.readLambdaScenarioKey(lambda.toString()).intValue());
        assertEquals(0, lm.readLambdaScenarioKey(root.resolve("missing.json").toString()).intValue());
    }

    @Test
    void withoutLicenceServerSettingNothingIsSent() throws Exception {
        // Comparing the refused count before and after shows whether anything reached the server
        // once the URL property is cleared.
        int before = server.refused.size();
        String url = System.clearProperty(LicenseHttpClient.SERVER_URL_PROPERTY);
        try {
            LicenseManager lm = manager();
            assertEquals(0, lm.activateLicense("1234-5678", null).intValue());
            assertFalse(lm.isServerHealthy());
            // Gives any request sent in the background time to arrive before the count is
            // compared.
            Thread.sleep(200);
            assertEquals(before, server.refused.size());
        } finally {
            // Puts back the URL that was cleared so the other tests reach the server.
            System.setProperty(LicenseHttpClient.SERVER_URL_PROPERTY, url);
        }
    }
}
