package com.zenreza.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicensePropertiesLoaderTest {

    @TempDir Path work;
    @TempDir Path home;
    private final Properties saved = (Properties) System.getProperties().clone();

    @BeforeEach
    void pointAtTempDirs() {
        System.setProperty("user.dir", work.toString());
        System.setProperty("user.home", home.toString());
        System.clearProperty(LicensePropertiesLoader.OVERRIDE_SYSTEM_PROPERTY);
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    @Test
    void explicitPathWinsAndKeysAreNormalised() throws Exception {
        Path file = Files.writeString(work.resolve("custom.properties"), " DB_User = Admin \n");
        Files.writeString(work.resolve("license.properties"), "db_user=fromWorkDir\n");
        Properties p = LicensePropertiesLoader.load(file.toString());
        assertEquals("Admin", p.getProperty("db_user"));
    }

    @Test
    void systemPropertyThenWorkingDirThenHome() throws Exception {
        Files.writeString(home.resolve("license.properties"), "source=home\n");
        assertEquals("home", LicensePropertiesLoader.load(" ").getProperty("source"));
        Files.writeString(work.resolve("license.properties"), "source=work\n");
        assertEquals("work", LicensePropertiesLoader.load(null).getProperty("source"));
        Path override = Files.writeString(home.resolve("other.properties"), "source=override\n");
        System.setProperty(LicensePropertiesLoader.OVERRIDE_SYSTEM_PROPERTY, override.toString());
        assertEquals("override", LicensePropertiesLoader.load(null).getProperty("source"));
    }

    @Test
    void nothingFoundIsNullButAMissingExplicitFileIsAnError() throws Exception {
        assertNull(LicensePropertiesLoader.load(null));
        LicenseException e = assertThrows(LicenseException.class,
                () -> LicensePropertiesLoader.load(work.resolve("missing.properties").toString()));
        assertEquals(LicenseException.ErrorCode.CONFIGURATION_ERROR, e.getErrorCode());
        System.setProperty(LicensePropertiesLoader.OVERRIDE_SYSTEM_PROPERTY, "/nonexistent/license.properties");
        assertThrows(LicenseException.class, () -> LicensePropertiesLoader.load(null));
    }
}
