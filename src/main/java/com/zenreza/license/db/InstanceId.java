package com.zenreza.license.db;

import com.zenreza.license.LicenseDatabaseException;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.JdbiException;

/**
 * Resolves a per-host instance identifier.
 *
 * <p>The ID is persisted in the {@code metadata} table after first
 * resolution so later startups reuse the same value, even if the hostname
 * changes. Resolution prefers the OS hostname; if the hostname is blank,
 * {@code "localhost"}, or unresolvable, a UUID-derived {@code instance-…}
 * value is generated instead.
 *
 * <p>Falls back to an ephemeral ID (not persisted) when the database cannot
 * be accessed.
 */
public final class InstanceId {

    private static final String METADATA_KEY = "instance_id";

    private InstanceId() {
    }

    /**
     * Returns the persisted instance ID, creating and persisting a new one
     * on first call. If the database cannot be reached, returns an
     * ephemeral value without persisting it.
     */
    public static String getOrCreate(Jdbi jdbi, SqlDialect dialect) throws LicenseDatabaseException {
        try {
            return jdbi.withHandle(h -> {
                String existing = h.createQuery("SELECT metadata_value FROM metadata WHERE metadata_key = :key")
                        .bind("key", METADATA_KEY)
                        .mapTo(String.class)
                        .findFirst()
                        .orElse(null);
                // A stored value is reused as is, so a later hostname change leaves the ID
                // unchanged.
                if (existing != null) {
                    return existing;
                }
                String id = resolve();
                h.createUpdate(dialect.upsertMetadata())
                        .bind("key", METADATA_KEY)
                        .bind("value", id)
                        .bind("updatedAt", Timestamp.from(Instant.now()))
                        .execute();
                return id;
            });
        } catch (JdbiException e) {
            // Nothing is persisted on this path, and the UUID fallback is random, so repeated
            // calls can return different IDs.
            return resolve();
        }
    }

    private static String resolve() {
        try {
            String h = InetAddress.getLocalHost().getHostName();
            // "localhost" is rejected because it would give every host the same ID.
            if (h != null && !h.isBlank() && !h.equals("localhost")) return h;
        } catch (Exception ignored) {
        }
        // Dashes are removed before cutting, so this keeps 12 hex characters, all from the random
        // part of a version 4 UUID.
        return "instance-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

}
