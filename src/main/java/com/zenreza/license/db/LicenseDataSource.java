package com.zenreza.license.db;

import com.zenreza.license.LicenseDatabaseException;
import com.zenreza.license.LicenseException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens connections to the license database named by a JDBC URL, whose
 * prefix also decides the {@link SqlDialect}.
 */
public class LicenseDataSource {

    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final SqlDialect dialect;

    public LicenseDataSource(String jdbcUrl, String username, String password) {
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
        this.dialect = SqlDialect.detect(jdbcUrl);
    }

    public SqlDialect getDialect() {
        return dialect;
    }

    /**
     * @throws LicenseDatabaseException whose cause is the driver's {@link SQLException}
     */
    public Connection getConnection() throws LicenseDatabaseException {
        try {
            return DriverManager.getConnection(jdbcUrl, username, password);
        } catch (SQLException e) {
            throw new LicenseDatabaseException(LicenseException.ErrorCode.INTERNAL_ERROR,
                    "Failed to connect to license database: " + e.getMessage(), e);
        }
    }
}
