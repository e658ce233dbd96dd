/*
 * Calls InstanceId.getOrCreate twice on one PostgreSQL schema through separate Jdbi objects and
 * checks that both return the id stored under the metadata key instance_id.
 */
package com.zenreza.license.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenreza.license.TestDatabases;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Test;

class InstanceIdTest {

    @Test
    void persistsOneIdPerDatabase() throws Exception {
        String url = TestDatabases.postgres("instance_id_test");
        Jdbi jdbi = Jdbi.create(url, TestDatabases.PG_USER, "");
        String first = InstanceId.getOrCreate(jdbi, SqlDialect.POSTGRESQL);
        // A fresh Jdbi gets the stored id back instead of creating a new one.
        assertEquals(first, InstanceId.getOrCreate(Jdbi.create(url, TestDatabases.PG_USER, ""), SqlDialect.POSTGRESQL));
        assertEquals(first, jdbi.withHandle(h -> h.createQuery(
                "SELECT metadata_value FROM metadata WHERE metadata_key = 'instance_id'").mapTo(String.class).one()));
    }
}
