/*
 * Starts a server whose lib holds a fixed seed and one H2 datasource, books, whose password is
 * encrypted with that seed. The tests then drive the datasource service, cast to Executive. The
 * helper start creates the database first, so the datasource points at a database that already has
 * a table. Tests add and remove entries through the map returned by getDatasources and check that
 * neo-datasource.xml keeps no plain password. They also read the file back with a fresh Executive,
 * change the seed and check that the stored password follows, and ask for a name that does not
 * exist.
 */
package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;
import coldfusion.test.WebAppServer;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The datasource service as the started server holds it: datasources of lib/neo-datasource.xml,
 * added and removed and stored, their passwords kept encrypted and re-encrypted with a new seed.
 */
class DatasourceSettingsTest {

    /**
     * Written to seed.properties, so the server decrypts PASSWORD with the same seed that start
     * used to encrypt it.
     */
    private static final String SEED = "seed-of-the-test";

    /** One H2 datasource "books" on URL with the password PASSWORD (encrypted). */
    private static final String DATASOURCES = """
            <?xml version="1.0" encoding="UTF-8"?>
            <vector>
              <map>
                <entry key="books"><map>
                  <entry key="name"><string>books</string></entry>
                  <entry key="driver"><string>H2</string></entry>
                  <entry key="class"><string>org.h2.Driver</string></entry>
                  <entry key="url"><string>URL</string></entry>
                  <entry key="username"><string>sa</string></entry>
                  <entry key="password"><string>PASSWORD</string></entry>
                  <entry key="urlmap"><map><entry key="database"><string>books</string></entry></map></entry>
                  <entry key="clientinfo"><map/></entry>
                </map></entry>
              </map>
              <map>
                <entry key="maxcachecount"><int>100</int></entry>
              </map>
            </vector>
            """;

    /**
     * A fresh directory per test, so each test gets its own books database file.
     */
    @TempDir
    File dbDir;

    private String url() {
        return "jdbc:h2:" + new File(dbDir, "books").getAbsolutePath();
    }

    /** A server whose neo-datasource.xml holds "books", an H2 database with the password "pw1". */
    private WebAppServer start() throws Exception {
        // The first connection creates the H2 database with user sa and password pw1, which the
        // datasource must then match.
        try (Connection c = DriverManager.getConnection(url(), "sa", "pw1")) {
            c.createStatement().execute("create table book (id int)");
        }
        WebAppServer web = new WebAppServer();
        File lib = new File(web.getServerRoot(), "lib");
        Files.writeString(new File(lib, "seed.properties").toPath(), "seed=" + SEED + "\n");
        // The placeholders URL and PASSWORD are replaced as plain text. The password is encrypted
        // with SEED so that the server can decrypt it with the seed it reads.
        Files.writeString(new File(lib, "neo-datasource.xml").toPath(), DATASOURCES.replace("URL", url())
                .replace("PASSWORD", PasswordUtils.encryptPassword("pw1", SEED)));
        // start returns the WebAppServer, so callers can use it directly in try-with-resources.
        return web.start();
    }

    private static Executive executive() {
        return (Executive) ServiceFactory.getDataSourceService();
    }

    @Test
    void datasourcesAreLoadedAtStartAndVerified() throws Exception {
        try (WebAppServer web = start()) {
            Executive exec = executive();
            // Only books is listed; the second map in the file, holding maxcachecount, is not a
            // datasource.
            assertEquals(java.util.List.of("books"), exec.getNames());
            assertTrue(exec.verifyDatasource("books"));
            // The catalog name is lowered so the check does not depend on the case the driver
            // reports.
            assertEquals("books", exec.getDatasource("books").getConnection().getCatalog().toLowerCase());
        }
    }

    @Test
    void aDatasourceAddedAndOneRemovedAreStoredAndReadBack() throws Exception {
        File root;
        try (WebAppServer web = start()) {
            root = web.getServerRoot();
            Executive exec = executive();
            ConfigMap ds = new ConfigMap();
            ds.put("name", "memo");
            ds.put("driver", "H2");
            ds.put("class", "org.h2.Driver");
            ds.put("url", "jdbc:h2:mem:memo");
            ds.put("username", "sa");
            // encryptPassword uses the server's current seed, so the new definition holds
            // ciphertext, as the file does for books.
            ds.put("password", exec.encryptPassword("pw2"));
            // Putting into this map adds the datasource, and verifying it right away shows it is
            // usable without a restart.
            exec.getDatasources().put("memo", ds);
            assertTrue(exec.verifyDatasource("memo"));
            exec.getDatasources().remove("books");
            assertFalse(exec.datasourceExists("books"));
        }
        File lib = new File(root, "lib");
        String stored = Files.readString(new File(lib, "neo-datasource.xml").toPath());
        // pw2 may appear in the stored file only in encrypted form.
        assertFalse(stored.contains("pw2"));
        // A second Executive reads the drivers and datasource files that the closed server wrote,
        // with no server running.
        Executive again = new Executive(new File(lib, "neo-drivers.xml"), new File(lib, "neo-datasource.xml"), root.getPath());
        again.start();
        try {
            assertEquals(java.util.List.of("memo"), again.getNames());
            // The factory holds the decrypted definition, so the plain pw2 comes back once the
            // stored ciphertext is read with the stored seed.
            assertEquals("pw2", DataSourceFactory.getInstance().getDataSourceDef("memo").getPassword());
            assertTrue(again.verifyDatasource("memo"));
        } finally {
            // its settings watch would reload from the deleted folder and empty the shared datasource registry
            again.stop();
        }
    }

    @Test
    void passwordsAreReEncryptedWhenTheSeedChanges() throws Exception {
        try (WebAppServer web = start()) {
            // Setting a new seed re-encrypts the held passwords: the value now decrypts with
            // a-new-seed to the original pw1.
            PasswordUtils.getInstance().setSeedValue("a-new-seed");
            Map books = (Map) executive().getDatasources().get("books");
            assertEquals("pw1", PasswordUtils.decryptPassword((String) books.get("password"), "a-new-seed"));
            assertTrue(executive().verifyDatasource("books"));
            String stored = Files.readString(new File(web.getServerRoot(), "lib/neo-datasource.xml").toPath());
            // The new ciphertext is in the file, so the re-encryption was written back.
            assertTrue(stored.contains((String) books.get("password")));
        }
    }

    @Test
    void anUnknownDatasourceFailsVerification() throws Exception {
        try (WebAppServer web = start()) {
            // Verifying an unknown name throws, and the exception's cause carries a message
            // beginning Datasource not found.
            Executive.ConnectionVerificationFailedException e = assertThrows(Executive.ConnectionVerificationFailedException.class,
                    () -> executive().verifyDatasource("nosuch"));
            assertTrue(e.getCause().getMessage().startsWith("Datasource not found"), e.getCause().toString());
            assertFalse(executive().datasourceExists("nosuch"));
        }
    }
}
