/*
 * Runs AuditLog against a freshly rebuilt PostgreSQL schema, and once against an H2 file database,
 * and reads the audit_log table directly to check what the appends wrote. The tests cover how each
 * instance id keeps its own gapless run of sequence numbers, with each row carrying the previous
 * row's hash, and how verify reports a row edited behind the log's back. They also cover per-grant
 * counting, verifying rows written under another default time zone, and appends racing through two
 * AuditLog objects that share one instance id.
 */
package com.zenreza.license.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenreza.license.TestDatabases;
import com.zenreza.license.db.SqlDialect;
import com.zenreza.license.jwt.GrantType;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.h2.jdbcx.JdbcDataSource;
import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditLogTest {

    private String url;
    private Jdbi jdbi;

    @BeforeEach
    void freshSchema() {
        // Dropping and recreating the schema before each test makes every chain start again at
        // sequence number 1, which the assertions on sequence_num rely on.
        url = TestDatabases.postgres("audit_log_test");
        jdbi = Jdbi.create(url, TestDatabases.PG_USER, "");
    }

    /**
     * Each call builds a separate AuditLog, so two calls with the same id act as two independent
     * writers on one chain.
     */
    private AuditLog log(String instanceId) {
        return new AuditLog(url, TestDatabases.PG_USER, "", instanceId, "aa:bb:cc:dd:ee:01");
    }

    /**
     * Only the grant id and event type vary between events, so counts and chains depend on those
     * two fields alone.
     */
    private static AuditEvent event(String grantId, AuditEventType type) {
        AuditEvent e = new AuditEvent();
        e.setGrantId(grantId);
        e.setGrantType(GrantType.ONLINE);
        e.setEventType(type);
        e.setResourceType("cores");
        e.setResourceAmount(4L);
        e.setDetail("pool of 8");
        return e;
    }

    @Test
    void appendsContinueOneChainPerInstance() throws Exception {
        AuditLog a = log("a");
        a.append(List.of(event("g1", AuditEventType.ALLOCATED), event("g1", AuditEventType.RENEWED)));
        a.append(List.of(event("g1", AuditEventType.RELEASED)));
        // Instance b writes into the same table; its row must start a chain of its own rather than
        // continuing a's at 4.
        log("b").append(List.of(event("g1", AuditEventType.ALLOCATED)));
        List<Map<String, Object>> rows = jdbi.withHandle(h -> h.createQuery(
                "SELECT sequence_num, previous_hash, hash FROM audit_log WHERE instance_id = 'a' ORDER BY sequence_num")
                .mapToMap().list());
        assertEquals(3, rows.size());
        // The first row of a chain has no predecessor, so its previous_hash is null.
        assertNull(rows.get(0).get("previous_hash"));
        for (int i = 0; i < 3; i++) {
            assertEquals((long) i + 1, rows.get(i).get("sequence_num"));
            // Rows 2 and 3 came from separate append calls, so this also checks that the link
            // carries across a batch boundary.
            if (i > 0) assertEquals(rows.get(i - 1).get("hash"), rows.get(i).get("previous_hash"));
        }
        assertEquals(Long.valueOf(1), jdbi.withHandle(h -> h.createQuery(
                "SELECT MAX(sequence_num) FROM audit_log WHERE instance_id = 'b'").mapTo(Long.class).one()));
        // Instance b's row sits in the same table, yet a's chain still verifies.
        assertEquals(AuditChainStatus.VALID, a.verify());
    }

    @Test
    void verifyFindsAnEditedRow() throws Exception {
        AuditLog a = log("a");
        // An empty table verifies as VALID.
        assertEquals(AuditChainStatus.VALID, a.verify());
        a.append(List.of(event("g1", AuditEventType.ALLOCATED), event("g1", AuditEventType.EXPIRED)));
        // Only detail changes and the stored hash is left as it was, so verify has to recompute
        // the hash to notice the edit.
        jdbi.useHandle(h -> h.execute("UPDATE audit_log SET detail = 'pool of 80' WHERE sequence_num = 2"));
        assertEquals(AuditChainStatus.BROKEN, a.verify());
    }

    @Test
    void countsEventsByGrantAndType() throws Exception {
        AuditLog a = log("a");
        a.append(List.of(event("g1", AuditEventType.CHECKIN), event("g1", AuditEventType.CHECKIN),
                event("g2", AuditEventType.CHECKIN), event("g1", AuditEventType.QUOTA_EXCEEDED)));
        assertEquals(2, a.count("g1", AuditEventType.CHECKIN));
        // g2 has CHECKIN rows but no QUOTA_EXCEEDED row, so 0 shows that the grant and the type
        // filter together.
        assertEquals(0, a.count("g2", AuditEventType.QUOTA_EXCEEDED));
    }

    @Test
    void verifiesAChainWrittenInAnotherTimeZone() throws Exception {
        // The default time zone is JVM-wide, so it is saved here and restored in finally to keep
        // it from leaking into other tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            log("a").append(List.of(event("g1", AuditEventType.ALLOCATED)));
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // Hashing must give the same result whatever default zone was in force at write time
            // and at check time.
            assertEquals(AuditChainStatus.VALID, log("b").verify());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void concurrentAppendsKeepOneChain() throws Exception {
        AuditLog a = log("a");
        AuditLog sameInstanceElsewhere = log("a");
        ExecutorService pool = Executors.newFixedThreadPool(3);
        try {
            // Thirty tasks on three threads each append once through both objects, giving 60
            // interleaved rows under instance a.
            List<Future<Object>> appends = pool.invokeAll(Collections.nCopies(30, () -> {
                a.append(List.of(event("g1", AuditEventType.ALLOCATED)));
                sameInstanceElsewhere.append(List.of(event("g1", AuditEventType.RENEWED)));
                return null;
            }));
            // Future.get rethrows any exception a task hit, so a failed append fails the test.
            for (Future<Object> f : appends) f.get();
        } finally {
            pool.shutdown();
        }
        assertEquals(AuditChainStatus.VALID, a.verify());
    }

    @Test
    void appendsAndVerifiesOnH2(@TempDir Path dir) throws Exception {
        String h2 = TestDatabases.h2(dir);
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(h2);
        // This constructor takes a DataSource and an explicit dialect, not a URL and credentials.
        AuditLog a = new AuditLog(ds, SqlDialect.H2, "a", "aa:bb:cc:dd:ee:01");
        a.append(List.of(event("g1", AuditEventType.ALLOCATED)));
        a.append(List.of(event("g1", AuditEventType.ALLOCATED_OVER_QUOTA)));
        // The URL constructor is given null for user, password and the MAC argument.
        new AuditLog(h2, null, null, "b", null).append(List.of(event("g1", AuditEventType.ALLOCATED)));
        assertEquals(AuditChainStatus.VALID, a.verify());
        // Instance a wrote one ALLOCATED and one ALLOCATED_OVER_QUOTA row and instance b one
        // ALLOCATED row, all for g1, and count must report 2 of these three.
        assertEquals(2, a.count("g1", AuditEventType.ALLOCATED));
    }
}
