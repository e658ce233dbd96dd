package com.zenreza.license;

import com.zenreza.license.db.LicenseDataSource;

import java.io.File;
import java.util.Properties;

/**
 * Opens the license database that {@code license.properties} names, or the
 * default H2 checkout file.
 */
public final class LicenseDatabase {

    private LicenseDatabase() {
    }

    /**
     * @param properties as returned by {@link LicensePropertiesLoader#load}; may be null.
     *                   {@code license.h2.db} names the H2 database (a path without
     *                   {@code .mv.db}); {@code db_user} and {@code db_password} are
     *                   the credentials, empty when absent.
     * @return a data source on that H2 database, or on the one that
     *         {@link LicensePropertiesLoader#findDefaultH2Database()} finds
     * @throws LicenseException {@code CONFIGURATION_ERROR} when neither names a database
     */
    public static LicenseDataSource open(Properties properties) throws LicenseException {
        Properties p = properties != null ? properties : new Properties();
        String path = p.getProperty("license.h2.db");
        if (path == null || path.isBlank()) {
            path = LicensePropertiesLoader.findDefaultH2Database();
        }
        if (path == null) {
            throw new LicenseException(LicenseException.ErrorCode.CONFIGURATION_ERROR,
                    "No license database configured: set license.h2.db or place "
                            + LicensePropertiesLoader.DEFAULT_H2_FILENAME
                            + " in the working or home directory");
        }
        return new LicenseDataSource("jdbc:h2:" + new File(path).getAbsolutePath(),
                p.getProperty("db_user", ""), p.getProperty("db_password", ""));
    }
}
