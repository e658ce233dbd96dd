/*
 * Exercises AllocationRepository's core-pool admission on a rebuilt PostgreSQL schema, reading the
 * allocations and pool_usage tables directly. Each allocate call returns an outcome together with
 * a usage figure, and this is 0 whenever the claim is admitted or renewed. Claims that share a MAC
 * count only their largest core figure once toward the limit. The tests also cover forced
 * over-quota admission, expired leases removed and reported on the next admission, checkout leases
 * and heartbeat, release by instance or process id, and a pool lock held by another transaction.
 */
package com.zenreza.license.enforcement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenreza.license.TestDatabases;
import com.zenreza.license.enforcement.AllocationRepository.AllocationOutcome;
import com.zenreza.license.enforcement.AllocationRepository.AllocationResult;
import com.zenreza.license.enforcement.AllocationRepository.ExpiredAllocation;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AllocationRepositoryTest {

    private Jdbi jdbi;
    private AllocationRepository repo;

    @BeforeEach
    void freshSchema() {
        String url = TestDatabases.postgres("allocation_repository_test");
        jdbi = Jdbi.create(url, TestDatabases.PG_USER, "");
        // The last argument, 60, sets the lease that heartbeat gives.
        repo = new AllocationRepository(url, TestDatabases.PG_USER, "", 60);
    }

    private static void assertResult(AllocationOutcome outcome, int used, AllocationResult result) {
        assertEquals(outcome, result.outcome());
        assertEquals(used, result.usedAtDecision());
    }

    private void expire(String instanceId) {
        // Backdating the lease one hour makes the row expired for the next admission or reclaim.
        jdbi.useHandle(h -> h.createUpdate("UPDATE allocations SET lease_expires = :past WHERE instance_id = :i")
                .bind("past", Timestamp.from(Instant.now().minusSeconds(3600))).bind("i", instanceId).execute());
    }

    private Instant leaseOf(String instanceId) {
        return jdbi.withHandle(h -> h.createQuery("SELECT lease_expires FROM allocations WHERE instance_id = :i")
                .bind("i", instanceId).mapTo(Timestamp.class).one()).toInstant();
    }

    private int poolUsage() {
        // COALESCE turns the SUM of an empty table from null into 0.
        return jdbi.withHandle(h -> h.createQuery("SELECT COALESCE(SUM(cores), 0) FROM pool_usage")
                .mapTo(Integer.class).one());
    }

    @Test
    void admitsClaimsThatFitAndRenewsLiveOnes() throws Exception {
        assertResult(AllocationOutcome.ALLOCATED, 0, repo.allocate("g", "i1", 4, 8));
        // i2 wants 6 while 4 are held, and 4 + 6 = 10 exceeds 8, so the refusal reports the 4
        // already in use.
        assertResult(AllocationOutcome.QUOTA_EXCEEDED, 4, repo.allocate("g", "i2", 6, 8));
        assertResult(AllocationOutcome.RENEWED, 0, repo.allocate("g", "i1", 4, 8));
        // Renewing i1 held usage at 4, and 4 + 4 = 8 fits exactly.
        assertResult(AllocationOutcome.ALLOCATED, 0, repo.allocate("g", "i2", 4, 8));
        // A single claim of 100 already exceeds 8 on an unused grant.
        assertResult(AllocationOutcome.QUOTA_EXCEEDED, 0, repo.allocate("empty", "i1", 100, 8));
    }

    @Test
    void aMacCountsItsLargestClaimOnce() throws Exception {
        assertResult(AllocationOutcome.ALLOCATED, 0, repo.allocate("g", "i1", "mac1", 4, 8));
        // Both claims are on mac1, so usage is the larger 6, not 10.
        assertResult(AllocationOutcome.ALLOCATED, 0, repo.allocate("g", "i2", "mac1", 6, 8));
        // 6 + 4 = 10 exceeds 8, and 6 is reported.
        assertResult(AllocationOutcome.QUOTA_EXCEEDED, 6, repo.allocate("g", "i3", "mac2", 4, 8));
        assertResult(AllocationOutcome.ALLOCATED, 0, repo.allocate("g", "i3", "mac2", 2, 8));
        // Raising mac1 to 7 would make 7 + 2 = 9, over 8; the refusal reports the current 6 + 2 =
        // 8.
        assertResult(AllocationOutcome.QUOTA_EXCEEDED, 8, repo.allocate("g", "i4", "mac1", 7, 8));
    }

    @Test
    void productionForceReportsOverQuotaIncludingCheckedClaims() throws Exception {
        repo.allocate("g", "i1", 6, 8);
        // The last argument forces admission: 6 held plus 4 claimed gives 10, and the reported
        // figure includes the new claim.
        assertResult(AllocationOutcome.ALLOCATED_OVER_QUOTA, 10, repo.allocate("g", "i2", null, null, 4, 8, true));
        assertResult(AllocationOutcome.RENEWED, 0, repo.allocate("g", "i2", null, null, 4, 8, true));
    }

    @Test
    void aUsageRowCommittedMeanwhileIsRaisedInstead() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try (Handle other = jdbi.open()) {
            other.begin();
            other.execute("INSERT INTO pool_usage (grant_id, resource_type, group_key, cores) VALUES ('g', 'cores', 'mac1', 2)");
            // Another transaction has inserted an uncommitted mac1 row of 2 cores while this
            // forced allocation of 4 for mac1 starts.
            Future<AllocationResult> forced = pool.submit(() -> repo.allocate("g", "i1", "mac1", null, 4, 8, true));
            // The pause lets the allocation start before the other transaction commits.
            Thread.sleep(500);
            other.commit();
            assertResult(AllocationOutcome.ALLOCATED, 0, forced.get());
        } finally {
            pool.shutdown();
        }
        // A total of 4 rather than 6 shows that the committed row of 2 was raised to 4 instead of
        // being joined by a second row.
        assertEquals(4, poolUsage());
    }

    @Test
    void admissionReportsAndRemovesExpiredClaims() throws Exception {
        repo.allocate("g", "i1", 6, 8);
        expire("i1");
        AllocationResult result = repo.allocate("g", "i2", 6, 8);
        assertResult(AllocationOutcome.ALLOCATED, 0, result);
        // The expired claim comes back with its cores, and usage drops to i2's 6 alone.
        assertEquals(List.of(new ExpiredAllocation("i1", 6)), result.expired());
        assertEquals(6, poolUsage());
        // 6 + 1 = 7 fits within 8, so even a forced claim is reported as plain ALLOCATED.
        assertResult(AllocationOutcome.ALLOCATED, 0, repo.allocate("g", "i3", null, null, 1, 8, true));
    }

    @Test
    void checkoutTakesItsOwnLeaseAndHeartbeatTheStoreTtl() throws Exception {
        assertResult(AllocationOutcome.ALLOCATED, 0, repo.checkout("g", "i1", 2, 8, Duration.ofHours(2)));
        // The checkout's two-hour lease outlasts the repository's 60-second one.
        assertTrue(leaseOf("i1").isAfter(Instant.now().plus(Duration.ofMinutes(90))));
        expire("i1");
        // heartbeat renews even a lease that has already expired, setting a short lease from the
        // constructor's 60.
        repo.heartbeat("g", "i1");
        assertTrue(leaseOf("i1").isAfter(Instant.now().plusSeconds(30)));
    }

    @Test
    void releaseAndReclaimReturnRowsAndReconcileUsage() throws Exception {
        repo.allocate("g", "i1", "mac1", 4, 8);
        repo.allocate("g", "i2", "mac1", 2, 8);
        repo.allocate("g", "i3", 1, 8);
        // Usage was the mac1 maximum of 4 plus i3's 1; releasing i1 leaves mac1 at 2, so the total
        // is 3.
        assertEquals(List.of(new ExpiredAllocation("i1", 4)), repo.release("g", "i1"));
        assertEquals(3, poolUsage());
        expire("i3");
        assertEquals(List.of(new ExpiredAllocation("i3", 1)), repo.reclaimExpired("g"));
        assertEquals(2, poolUsage());
        // Only i2 is still held; it was made from this JVM, so releasing by the current process id
        // returns it and usage falls to 0.
        assertEquals(List.of(new ExpiredAllocation("i2", 2)),
                repo.releaseByProcessId("g", ProcessHandle.current().pid()));
        assertEquals(0, poolUsage());
    }

    @Test
    void aHeldPoolLockRetriesThenSurfaces55P03() throws Exception {
        repo.allocate("g", "i1", 1, 8);
        try (Handle holder = jdbi.open()) {
            holder.begin();
            // The earlier allocate left a pool_locks row for g, which one() needs; FOR UPDATE
            // holds that row until rollback.
            holder.createQuery("SELECT 1 FROM pool_locks WHERE grant_id = 'g' FOR UPDATE").mapTo(Integer.class).one();
            SQLException e = assertThrows(SQLException.class, () -> repo.allocate("g", "i2", 1, 8));
            // 55P03 is PostgreSQL's lock_not_available state, which reaches the caller unwrapped
            // as an SQLException.
            assertEquals("55P03", e.getSQLState());
            holder.rollback();
        }
        // Once the holder rolls back, the same claim is admitted.
        assertResult(AllocationOutcome.ALLOCATED, 0, repo.allocate("g", "i2", 1, 8));
    }
}
