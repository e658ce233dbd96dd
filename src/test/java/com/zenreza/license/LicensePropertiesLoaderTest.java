/*
 * Tests LicensePropertiesLoader's lookup order and LicenseDatabase.open using files in temporary
 * directories. Before each test, user.dir and user.home point at fresh temp directories and the
 * override property is cleared; afterwards the whole system property set is restored. The tests
 * write properties files, empty .mv.db files and small H2 databases. They then check which source
 * wins, which failures carry CONFIGURATION_ERROR, and that the opened data source reaches the
 * marked database.
 */
package com.zenreza.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenreza.license.db.LicenseDataSource;
import com.zenreza.license.db.SqlDialect;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading license.properties and opening the license database it names. */
class LicensePropertiesLoaderTest {

    @TempDir Path work;
    @TempDir Path home;
    private final Properties saved = (Properties) System.getProperties().clone();

    @BeforeEach
    void pointAtTempDirs() {
        // The expected results rely on the working-directory and home lookups reading these
        // properties at call time.
        System.setProperty("user.dir", work.toString());
        System.setProperty("user.home", home.toString());
        // Cleared so that an override set outside the test cannot win over the files the test
        // writes.
        System.clearProperty(LicensePropertiesLoader.OVERRIDE_SYSTEM_PROPERTY);
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    @Test
    void explicitPathWinsAndKeysAreNormalised() throws Exception {
        // The key " DB_User " with spaces and mixed case reads back as db_user with the value
        // "Admin". The license.properties in the working directory is ignored because an explicit
        // path wins.
        Path file = Files.writeString(work.resolve("custom.properties"), " DB_User = Admin \n");
        Files.writeString(work.resolve("license.properties"), "db_user=fromWorkDir\n");
        Properties p = LicensePropertiesLoader.load(file.toString());
        assertEquals("Admin", p.getProperty("db_user"));
    }

    @Test
    void systemPropertyThenWorkingDirThenHome() throws Exception {
        Files.writeString(home.resolve("license.properties"), "source=home\n");
        // A blank path behaves like null. Only home has a file so far, so "home" wins. Then the
        // working-directory file beats home, and the override property beats both.
        assertEquals("home", LicensePropertiesLoader.load(" ").getProperty("source"));
        Files.writeString(work.resolve("license.properties"), "source=work\n");
        assertEquals("work", LicensePropertiesLoader.load(null).getProperty("source"));
        Path override = Files.writeString(home.resolve("other.properties"), "source=override\n");
        System.setProperty(LicensePropertiesLoader.OVERRIDE_SYSTEM_PROPERTY, override.toString());
        assertEquals("override", LicensePropertiesLoader.load(null).getProperty("source"));
    }

    @Test
    void nothingFoundIsNullButAMissingExplicitFileIsAnError() throws Exception {
        // With no override and no file in either directory the result is null, not an exception.
        assertNull(LicensePropertiesLoader.load(null));
        LicenseException e = assertThrows(LicenseException.class,
                () -> LicensePropertiesLoader.load(work.resolve("missing.properties").toString()));
        assertEquals(LicenseException.ErrorCode.CONFIGURATION_ERROR, e.getErrorCode());
        // An override that names a missing file fails the same way a missing explicit path does.
        System.setProperty(LicensePropertiesLoader.OVERRIDE_SYSTEM_PROPERTY, "/nonexistent/license.properties");
        assertThrows(LicenseException.class, () -> LicensePropertiesLoader.load(null));
        Path malformed = Files.writeString(work.resolve("malformed.properties"), "license.h2.db=c:\\users\n");
        e = assertThrows(LicenseException.class, () -> LicensePropertiesLoader.load(malformed.toString()));
        assertEquals(LicenseException.ErrorCode.CONFIGURATION_ERROR, e.getErrorCode());
    }

    /** Creates an H2 database at {@code base} holding one table named {@code marker}. */
    private static void createMarked(Path base) {
        // H2 creates the database on first connection, adding .mv.db to the base path.
        Jdbi.create("jdbc:h2:" + base, "", "").useHandle(h -> h.execute("CREATE TABLE marker (id INT)"));
    }

    private static void assertMarked(LicenseDataSource ds) throws Exception {
        // H2 folds the unquoted identifier marker to upper case, so the metadata lookup asks for
        // MARKER.
        assertEquals(SqlDialect.H2, ds.getDialect());
        try (Connection c = ds.getConnection();
             ResultSet rs = c.getMetaData().getTables(null, null, "MARKER", null)) {
            assertTrue(rs.next());
        }
    }

    @Test
    void opensTheDatabaseNamedByProperties() throws Exception {
        createMarked(home.resolve("named"));
        // The key is written in upper case; the database opens only if the loader lower-cases keys
        // into license.h2.db.
        Path file = Files.writeString(work.resolve("license.properties"),
                "LICENSE.H2.DB=" + home.resolve("named") + "\n");
        assertMarked(LicenseDatabase.open(LicensePropertiesLoader.load(file.toString())));
    }

    @Test
    void prefersTheDefaultCheckoutFileInTheWorkingDirectory() throws Exception {
        // An empty stray .mv.db sits beside the default checkout database, and open(null) still
        // picks the default one.
        Files.createFile(work.resolve("other.mv.db"));
        createMarked(work.resolve("license-checkout"));
        assertMarked(LicenseDatabase.open(null));
    }

    @Test
    void ambiguousOrMissingDatabaseIsAConfigurationError() throws Exception {
        // Two stray .mv.db files and no default file leave no single choice. Empty Properties
        // names no database, so open falls back to the default search and fails with
        // CONFIGURATION_ERROR.
        Files.createFile(work.resolve("a.mv.db"));
        Files.createFile(work.resolve("b.mv.db"));
        LicenseException e = assertThrows(LicenseException.class, () -> LicenseDatabase.open(new Properties()));
        assertEquals(LicenseException.ErrorCode.CONFIGURATION_ERROR, e.getErrorCode());
    }
}
