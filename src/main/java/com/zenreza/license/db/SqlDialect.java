package com.zenreza.license.db;

/**
 * The SQL variants that differ between the supported databases.
 * PostgreSQL is the default; H2 serves local checkout files.
 */
public enum SqlDialect {
    POSTGRESQL,
    H2;

    private static final String GRANT_COLUMNS = "id, tenant, product, edition, mode, instance_binding, "
            + "licensed_cores, bound_macs, raw_jwt, jwt_hash, expires_at, type, metering_type, imported_at";
    private static final String GRANT_VALUES = ":id, :tenant, :product, :edition, :mode, :instanceBinding, "
            + ":licensedCores, :boundMacs, :rawJwt, :jwtHash, :expiresAt, :type, :meteringType, CURRENT_TIMESTAMP";

    /** {@code jdbc:h2:} URLs are H2; anything else is PostgreSQL. */
    public static SqlDialect detect(String jdbcUrl) {
        return jdbcUrl != null && jdbcUrl.startsWith("jdbc:h2:") ? H2 : POSTGRESQL;
    }

    /** Limits {@code sql} to its first row. */
    public String appendLimit1(String sql) {
        return sql + " LIMIT 1";
    }

    /** Upserts one {@code metadata} row; binds {@code :key}, {@code :value} and {@code :updatedAt}. */
    public String upsertMetadata() {
        return this == H2
                ? "MERGE INTO metadata (metadata_key, metadata_value, updated_at) KEY (metadata_key) "
                        + "VALUES (:key, :value, :updatedAt)"
                : "INSERT INTO metadata (metadata_key, metadata_value, updated_at) VALUES (:key, :value, :updatedAt) "
                        + "ON CONFLICT (metadata_key) DO UPDATE SET metadata_value = EXCLUDED.metadata_value, "
                        + "updated_at = EXCLUDED.updated_at";
    }

    /**
     * Upserts one {@code grants} row. A re-store sets {@code imported_at}
     * anew and leaves {@code last_checkin} as it was.
     */
    public String upsertGrant() {
        if (this == H2) {
            return "MERGE INTO grants (" + GRANT_COLUMNS + ") KEY (id) VALUES (" + GRANT_VALUES + ")";
        }
        return "INSERT INTO grants (" + GRANT_COLUMNS + ") VALUES (" + GRANT_VALUES + ") "
                + "ON CONFLICT (id) DO UPDATE SET tenant = EXCLUDED.tenant, product = EXCLUDED.product, "
                + "edition = EXCLUDED.edition, mode = EXCLUDED.mode, instance_binding = EXCLUDED.instance_binding, "
                + "licensed_cores = EXCLUDED.licensed_cores, bound_macs = EXCLUDED.bound_macs, "
                + "raw_jwt = EXCLUDED.raw_jwt, jwt_hash = EXCLUDED.jwt_hash, expires_at = EXCLUDED.expires_at, "
                + "type = EXCLUDED.type, metering_type = EXCLUDED.metering_type, imported_at = EXCLUDED.imported_at";
    }
}
