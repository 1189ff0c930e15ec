/*
 * Runs one licence server process for the whole class, which answers every upload with a refusal,
 * plus a temporary CF home with lib and logs and a licence service that has no licence file. The
 * usage logger is configured against that home. The tests then read back the events it stored in
 * lib/cfusion-ua.jar and the grace deadline file that UsageCacheTimer writes in lib. Grace state
 * is reset after each test so neither test sees the other's deadline.
 */
package coldfusion.license;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.license.UsageAnalytics.UsageCacheTimer;
import coldfusion.license.UsageAnalytics.UsageLoggerTimer;
import coldfusion.license.UsageAnalytics.utils.GraceFileReader;
import coldfusion.license.UsageAnalytics.utils.JarResourceReader;
import coldfusion.license.UsageAnalytics.utils.UsageLogger;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 4: usage events go to the usage store; a refused upload starts the grace period, whose
 * deadline is stored and read back as UsageCacheTimer does.
 */
class UsageLoggerTest {

    static LicenseServerProcess server;

    @TempDir
    static Path cfHome;
    static String lib;

    @BeforeAll
    static void start() throws Exception {
        // Must come before any usage upload, since its constructor sets the server URL property
        // the HTTP client reads.
        server = new LicenseServerProcess();
        // Kept as a string because the UsageCacheTimer helpers and file paths below take the lib
        // folder as a path string.
        lib = Files.createDirectories(cfHome.resolve("lib")).toString();
        Files.createDirectories(cfHome.resolve("logs"));
        LicenseService ls = new LicenseServiceImpl(cfHome.resolve("lib").resolve("license.properties").toFile());
        ls.start();
        ServiceFactory.setLicenseService(ls);
    }

    @AfterEach
    void resetGrace() {
        UsageCacheTimer.resetGrace(lib);
    }

    @AfterAll
    static void stop() {
        ServiceFactory.setLicenseService(null);
        server.close();
    }

    private static long graceDeadline() {
        // Reads the deadline from the same grace file name that UsageCacheTimer stores it under.
        return new GraceFileReader().readGraceTime("", lib + "/" + UsageCacheTimer.graceFileName);
    }

    private static String[] storedEvents() {
        // The test expects the store to hold exactly one chunk, with all events inside it.
        String[] chunks = new JarResourceReader().readChunks("", lib + "/cfusion-ua.jar");
        assertEquals(1, chunks.length);
        // Drops the chunk's first and last characters, undoes Java string escapes, and splits on
        // any line break, giving one event per line.
        return StringEscapeUtils.unescapeJava(chunks[0].substring(1, chunks[0].length() - 1)).split("\\R");
    }

    @Test
    void eventsAreStoredAndRefusedUploadStartsGracePeriod() throws Exception {
        // Taken before configuring, so the deadline check below has a lower bound.
        long before = System.currentTimeMillis();
        // as LicenseManager.storeUsageConfig starts it for a cloud online licence
        UsageLogger.configure(Boolean.TRUE, Integer.valueOf(1), cfHome.toString(), Boolean.TRUE);
        // Waits until the server has logged refusing the usage POST, proving an upload was tried.
        assertTrue(server.refusedRequest("/v2/usage"));
        // The grace flag is set after the refusal on another thread, so it is polled for up to
        // about a second.
        for (int i = 0; i < 50 && !UsageCacheTimer.isGraceActive(); i++) {
            Thread.sleep(20);
        }
        // Stopped before reading the store, so only the manual timer run below adds events.
        UsageLogger.getInstance().shutdown();
        String[] events = storedEvents();
        assertEquals(1, events.length);
        // The first event is numbered 1 and has status running.
        assertTrue(events[0].contains("\"no\":1") && events[0].contains("\"status\":\"running\""), events[0]);

        assertTrue(UsageCacheTimer.hasGraceDeadline(lib));
        assertTrue(UsageCacheTimer.isGraceActive());
        long deadline = graceDeadline();
        // The deadline must be at least 15 days, 1,296,000,000 ms, after the start; the message
        // shows the actual gap.
        assertTrue(deadline >= before + TimeUnit.DAYS.toMillis(15), String.valueOf(deadline - before));
        assertFalse(UsageCacheTimer.isGraceExpired(lib));

        // CFService's daily task: the next event, refused again; the first deadline stays
        Thread.sleep(10);
        // Runs one round of the daily task on this thread; the upload is refused again, a second
        // event (no 2) is stored, and the earlier deadline must not move.
        UsageLoggerTimer.getTimer(cfHome.toString()).run();
        events = storedEvents();
        assertEquals(2, events.length);
        assertTrue(events[1].contains("\"no\":2"), events[1]);
        assertEquals(deadline, graceDeadline());

        // Clearing the deadline must turn the grace period off as well.
        UsageCacheTimer.clearGraceDeadline(lib);
        assertFalse(UsageCacheTimer.hasGraceDeadline(lib));
        assertFalse(UsageCacheTimer.isGraceActive());
    }

    @Test
    void passedDeadlineEndsGracePeriod() throws Exception {
        // A deadline one second in the past; the active flag may lag, so it is polled for up to
        // about a second.
        UsageCacheTimer.storeGraceDeadline(lib, System.currentTimeMillis() - 1000);
        for (int i = 0; i < 50 && UsageCacheTimer.isGraceActive(); i++) {
            Thread.sleep(20);
        }
        assertFalse(UsageCacheTimer.isGraceActive());
        assertTrue(UsageCacheTimer.isGraceExpired(lib));
        // the Developer edition is not a licence the end of grace takes away
        UsageCacheTimer.manageGracePeriod(lib, System.currentTimeMillis());
        // Managing an expired grace period must leave the Developer edition in place.
        assertTrue(ServiceFactory.getLicenseService().isDeveloper());

        UsageCacheTimer.resetGrace(lib);
        assertFalse(UsageCacheTimer.isGraceExpired(lib));
    }
}
