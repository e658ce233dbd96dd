package com.zenreza.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.jdbi.v3.core.Jdbi;

/**
 * Fresh test databases with schema.sql applied. PostgreSQL is taken from the
 * {@code license.test.pg.url} system property (default the local server's
 * {@code test} database), user {@code license.test.pg.user} (default postgres).
 */
public final class TestDatabases {

    public static final String PG_USER = System.getProperty("license.test.pg.user", "postgres");
    private static final String PG_URL = System.getProperty("license.test.pg.url",
            "jdbc:postgresql://127.0.0.1:5432/test");

    private TestDatabases() {
    }

    /** A JDBC URL on a new, empty PostgreSQL schema of its own, with schema.sql applied. */
    public static String postgres(String schema) {
        Jdbi.create(PG_URL, PG_USER, "").useHandle(h -> h.execute(
                "DROP SCHEMA IF EXISTS " + schema + " CASCADE; CREATE SCHEMA " + schema));
        String url = PG_URL + (PG_URL.contains("?") ? "&" : "?") + "currentSchema=" + schema;
        applySchema(url, PG_USER);
        return url;
    }

    /** A JDBC URL on a new H2 file database in {@code dir}, with schema.sql applied. */
    public static String h2(Path dir) {
        String url = "jdbc:h2:" + dir.resolve("license").toAbsolutePath();
        applySchema(url, "");
        return url;
    }

    private static void applySchema(String url, String user) {
        try (InputStream in = TestDatabases.class.getResourceAsStream("/com/zenreza/license/db/schema.sql")) {
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Jdbi.create(url, user, "").useHandle(h -> h.createScript(sql).execute());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
