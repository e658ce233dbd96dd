package com.zenreza.license.enforcement;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.sql.DataSource;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.HandleCallback;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.JdbiException;

/**
 * Manages the {@code allocations} table for license enforcement.
 *
 * <p>Uses a {@code SELECT ... FOR UPDATE NOWAIT} row lock on {@code
 * pool_locks} (keyed off {@code grant_id + resource_type}) to serialise
 * concurrent admissions for the same pool. The lock is held inside a single
 * JDBI {@code inTransaction} opened by this class.</p>
 *
 * <h3>allocate() atomicity</h3>
 * <pre>
 * BEGIN
 *   SELECT 1 FROM pool_locks WHERE grant_id = ? AND resource_type = 'cores' FOR UPDATE NOWAIT
 *   -- If heartbeat: UPDATE allocations SET last_seen = now, lease_expires = now + TTL
 *   -- Else: DELETE this instance's row and every expired row of the grant
 *   SELECT SUM(resource_amount) FROM allocations
 *     WHERE grant_id = ? AND resource_type = 'cores' AND lease_expires > now()
 *   -- decide
 *   INSERT INTO allocations (...) VALUES (...)
 * COMMIT
 * </pre>
 *
 * <p>The count queries filter by {@code lease_expires > now()}, so expired
 * rows are never counted against the pool. {@code reclaimExpired} removes
 * expired rows and reconciles {@code pool_usage}.</p>
 */
public class AllocationRepository {

    /**
     * Every query in this class binds this value, so rows of other resource types are never read
     * or changed here.
     */
    private static final String RESOURCE_CORES = "cores";

    /**
     * {@code instance_id} prefix for borrow allocation rows.
     */
    public static final String BORROW_INSTANCE_PREFIX = "license-borrow-";

    private final Jdbi jdbi;
    /**
     * This is used by the allocate overloads and by heartbeat. checkout passes its own duration
     * instead.
     */
    private final int leaseTtlSeconds;

    /**
     * Grants whose {@code pool_locks} row is already known to exist.
     * Each transactional allocation path SELECTs FOR UPDATE from
     * pool_locks as its serialization point.
     */
    private final Set<String> knownLockRows = ConcurrentHashMap.newKeySet();

    /** Maximum number of retry attempts for transaction operations (N = 6). */
    private static final int LOCK_RETRY_ATTEMPTS = 6;

    /** Base of the exponential retry backoff, in milliseconds. */
    private static final long LOCK_RETRY_BASE_MILLIS = 10L;

    /** Upper bound on a single retry sleep, in milliseconds. */
    private static final long LOCK_RETRY_MAX_CAP_MILLIS = 320L;

    /**
     * ALLOCATED_OVER_QUOTA comes only from the force path and QUOTA_EXCEEDED only from the checked
     * path. RENEWED can come from the fast path or from either transaction.
     */
    public enum AllocationOutcome {
        ALLOCATED,
        RENEWED,
        ALLOCATED_OVER_QUOTA,
        QUOTA_EXCEEDED
    }

    /** An allocation removed from the pool (expired or released). */
    public record ExpiredAllocation(String instanceId, int cores) {}

    /**
     * usedAtDecision carries the count for QUOTA_EXCEEDED and the pool_usage total for
     * ALLOCATED_OVER_QUOTA. It is 0 for every other outcome.
     */
    public record AllocationResult(
            AllocationOutcome outcome,
            List<ExpiredAllocation> expired,
            int usedAtDecision
    ) {}

    /**
     * Constructs the repository from raw JDBC parameters, creating a
     * {@link Jdbi} instance internally.
     */
    public AllocationRepository(String jdbcUrl, String username, String password, int leaseTtlSeconds) {
        // Null credentials become empty strings before Jdbi.create receives them.
        this.jdbi = Jdbi.create(jdbcUrl, username != null ? username : "", password != null ? password : "");
        this.leaseTtlSeconds = leaseTtlSeconds;
    }

    /**
     * Constructs the repository from an existing {@link DataSource}, creating
     * a {@link Jdbi} instance on top of it.
     *
     * @param dataSource    the shared data source
     * @param leaseTtlSeconds the lease TTL in seconds
     */
    public AllocationRepository(DataSource dataSource, int leaseTtlSeconds) {
        this.jdbi = Jdbi.create(dataSource);
        this.leaseTtlSeconds = leaseTtlSeconds;
    }

    /** Convenience overload so the caller doesn't have to supply a null MAC. */
    public AllocationResult allocate(String grantId, String instanceId, int cores, int limit)
            throws SQLException {
        return allocate(grantId, instanceId, null, null, cores, limit);
    }

    /** Convenience overload for MAC-grouped admission without a user filter. */
    public AllocationResult allocate(String grantId, String instanceId,
                                     String macAddress, int cores, int limit)
            throws SQLException {
        return allocate(grantId, instanceId, macAddress, null, cores, limit);
    }

    /**
     * When {@code macAddress} is null, the pool sums the cores of all live
     * allocations. When set, the pool counts MAC groups — several instances
     * on the same device count their largest claim once.
     *
     * <p>{@code userId} is stored on the allocation row; it does <b>not</b>
     * partition the count. Null is fine for callers that don't scope
     * allocations per user.</p>
     */
    public AllocationResult allocate(String grantId, String instanceId,
                                     String macAddress, String userId,
                                     int cores, int limit)
            throws SQLException {
        return allocate(grantId, instanceId, macAddress, userId, cores, limit, false);
    }

    /**
     * Full variant with production override flag.
     *
     * @param forceIfProduction when true, ignores the cores ceiling: the row
     *        is written and the result is {@code ALLOCATED_OVER_QUOTA} when
     *        the recorded pool usage then exceeds {@code limit}.
     *
     * <p>Expired rows of the grant are removed during admission, and the
     * admission counts filter by {@code lease_expires > now()}.</p>
     */
    public AllocationResult allocate(String grantId, String instanceId,
                                     String macAddress, String userId,
                                     int cores, int limit,
                                     boolean forceIfProduction)
            throws SQLException {
        return allocate(grantId, instanceId, macAddress, userId, cores, limit,
                forceIfProduction, Duration.ofSeconds(leaseTtlSeconds));
    }

    /**
     * Leased checkout variant — callers pass an explicit per-checkout
     * lease duration instead of relying on the store-level
     * {@link #leaseTtlSeconds}.
     */
    public AllocationResult checkout(String grantId, String instanceId,
                                     int cores, int limit,
                                     Duration leaseDuration)
            throws SQLException {
        // checkout never forces, so it always goes through the fast renew and then the checked
        // path.
        return allocate(grantId, instanceId, null, null, cores, limit, false, leaseDuration);
    }

    /** Leased checkout variant with MAC grouping. */
    public AllocationResult checkout(String grantId, String instanceId,
                                     String macAddress, int cores, int limit,
                                     Duration leaseDuration)
            throws SQLException {
        return allocate(grantId, instanceId, macAddress, null, cores, limit, false, leaseDuration);
    }

    private AllocationResult allocate(String grantId, String instanceId,
                                      String macAddress, String userId,
                                      int cores, int limit,
                                      boolean forceIfProduction,
                                      Duration leaseDuration)
            throws SQLException {
        // SELECT ... FOR UPDATE on a missing row matches nothing and locks nothing, so the
        // pool_locks row must exist before any transaction relies on it for serialization.
        ensureLockRowExists(grantId);
        // The force path never takes the pool_locks row lock and never goes through withLockRetry.
        // Its renew attempt runs inside the transaction rather than through tryRenewFast.
        if (forceIfProduction) {
            // The force path does not run under the lock-retry loop; a
            // unique-key collision is retried exactly once.
            try {
                return runTransaction("Pool allocation failed",
                        h -> doAllocateProduction(h, grantId, instanceId, macAddress,
                                userId, cores, limit, leaseDuration));
            } catch (SQLException e) {
                // Only SQLState 23505 earns the second attempt. Any other error, or a second
                // failure, propagates.
                if (!isUniqueViolation(e)) throw e;
                // One more attempt — on the second go the winner's row is
                // committed and renewOrCaptureExpired() will take the
                // heartbeat path.
                return runTransaction("Pool allocation failed",
                        h -> doAllocateProduction(h, grantId, instanceId, macAddress,
                                userId, cores, limit, leaseDuration));
            }
        }
        // Fast-path: try the renew UPDATE without taking the pool lock. If it
        // succeeds we skip FOR UPDATE, SUM and INSERT. Otherwise fall back to
        // the checked path where the count decides pass/fail.
        if (tryRenewFast(grantId, instanceId, macAddress, userId, leaseDuration)) {
            return new AllocationResult(AllocationOutcome.RENEWED, List.of(), 0);
        }
        // Lock contention and serialization conflicts are transient, so the
        // checked path is retried with backoff.
        return withLockRetry(() -> runTransaction("Pool allocation failed",
                h -> doAllocateChecked(h, grantId, instanceId, macAddress, userId, cores, limit,
                        leaseDuration)));
    }

    /**
     * Speculative renew. Succeeds iff {@code instance_id} already has a
     * non-expired row — the UPDATE extends {@code lease_expires}; if zero
     * rows match we fall through to the full checked path.
     */
    private boolean tryRenewFast(String grantId, String instanceId, String macAddress,
                                 String userId, Duration leaseDuration)
            throws SQLException {
        try {
            // Runs on its own handle outside any transaction and without the pool_locks lock. Only
            // an unexpired row of this instance can match, so a renewal never adds a new claim to
            // the pool.
            return jdbi.withHandle(h -> tryRenew(h, grantId, instanceId, macAddress,
                    userId, Timestamp.from(Instant.now()),
                    Timestamp.from(Instant.now().plus(leaseDuration))));
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            // The SQLException cause is rethrown unwrapped so callers keep its SQLState. This call
            // is not retried.
            if (cause instanceof SQLException sq) throw sq;
            throw new SQLException("Pool allocation failed: " + e.getMessage(), e);
        }
    }

    // ── Private pool allocation steps ─────────────────────────────────────────

    private AllocationResult doAllocateProduction(
            Handle h, String grantId, String instanceId,
            String macAddress, String userId,
            int cores, int limit,
            Duration leaseDuration) {

        RenewOrExpired step = renewOrCaptureExpired(h, grantId, instanceId,
                macAddress, userId, cores, leaseDuration);
        if (step.renewed()) {
            return new AllocationResult(AllocationOutcome.RENEWED, List.of(), 0);
        }
        // Production force: allow the row to flow past the ceiling. recordUsageForAudit
        // still maintains the normalized pool_usage row (increase-only); the
        // overflow appears via totalUsage > limit → ALLOCATED_OVER_QUOTA.
        insertAllocationRow(h, grantId, instanceId, macAddress, userId, cores,
                step.now(), step.leaseExp());
        // This runs after the INSERT, so totalUsage below already includes this claim. Example:
        // pool_usage rows of 6 and 4 with limit 8 give used 10, which returns
        // ALLOCATED_OVER_QUOTA.
        recordUsageForAudit(h, grantId, macAddress, instanceId, cores);
        // This total comes from pool_usage, which has no lease column. It only falls when
        // admission's expired sweep, reclaimExpired, releaseByProcessId or release lower or
        // delete rows.
        int used = totalUsage(h, grantId);
        AllocationOutcome outcome = used > limit
                ? AllocationOutcome.ALLOCATED_OVER_QUOTA
                : AllocationOutcome.ALLOCATED;
        return new AllocationResult(outcome, step.expired(),
                outcome == AllocationOutcome.ALLOCATED_OVER_QUOTA ? used : 0);
    }

    private AllocationResult doAllocateChecked(
            Handle h, String grantId, String instanceId,
            String macAddress, String userId,
            int cores, int limit,
            Duration leaseDuration) {

        // Row-level serialization: concurrent admissions for the same pool
        // serialize on the pool_locks row; the winner's COMMIT releases it.
        // NOWAIT surfaces a lock conflict immediately if it is held elsewhere.
        h.createQuery("SELECT 1 FROM pool_locks WHERE grant_id = :g AND resource_type = :r FOR UPDATE NOWAIT")
                .bind("g", grantId).bind("r", RESOURCE_CORES).mapTo(Integer.class).findFirst();

        RenewOrExpired step = renewOrCaptureExpired(h, grantId, instanceId,
                macAddress, userId, cores, leaseDuration);
        if (step.renewed()) {
            return new AllocationResult(AllocationOutcome.RENEWED, List.of(), 0);
        }

        // The counting mode follows this caller's MAC, not the stored rows. In grouped mode, rows
        // stored with a NULL mac_address add nothing to the total.
        int used = macAddress != null
                ? countGroupedByMac(h, grantId, step.now())
                : countSum(h, grantId, step.now());

        // The pool with this claim: in grouped mode this MAC's group counts the larger of its live
        // maximum and the claim. Example: limit 8, used 4, a claim of 6 makes 10 and is refused.
        Integer liveMax = macAddress != null ? liveMaxForMac(h, grantId, macAddress, step.now()) : null;
        int macMax = liveMax != null ? liveMax : 0;
        int withClaim = used - macMax + Math.max(macMax, cores);

        // Returning normally lets inTransaction commit, so this instance's own row and the expired
        // rows deleted in renewOrCaptureExpired stay deleted even when admission is refused.
        if (withClaim > limit) {
            return new AllocationResult(AllocationOutcome.QUOTA_EXCEEDED, step.expired(), used);
        }

        insertAllocationRow(h, grantId, instanceId, macAddress, userId, cores,
                step.now(), step.leaseExp());
        recordUsageForAudit(h, grantId, macAddress, instanceId, cores);
        // A usedAtDecision of 0 here does not mean the pool is empty.
        return new AllocationResult(AllocationOutcome.ALLOCATED, step.expired(), 0);
    }

    /**
     * Result of {@link #renewOrCaptureExpired}: whether the lease was renewed,
     * the expired rows that were removed, and the timestamps used.
     */
    private record RenewOrExpired(
            boolean renewed,
            List<ExpiredAllocation> expired,
            Timestamp now,
            Timestamp leaseExp) {}

    /**
     * A JDBC-checked SQL operation. Used by {@link #withLockRetry} so the
     * wrapper can classify the thrown {@link SQLException} and retry on
     * transient lock signals.
     */
    @FunctionalInterface
    private interface SqlOperation<T> {
        T run() throws SQLException;
    }

    private boolean tryRenew(Handle h, String grantId, String instanceId,
                             String macAddress, String userId,
                             Timestamp now, Timestamp leaseExp) {
        // Also record this process's PID so rows can later be released by process id.
        long pid = ProcessHandle.current().pid();
        // resource_amount is not touched, so a renewal that passes a different cores value keeps
        // the amount that was recorded at insert. The process_id is overwritten with this JVM's
        // pid on every renewal.
        int renewed = h.createUpdate(
                        "UPDATE allocations SET last_seen = :now, lease_expires = :exp, mac_address = :mac, user_id = :uid, process_id = :pid " +
                        "WHERE grant_id = :g AND instance_id = :i AND resource_type = :r AND lease_expires > :now")
                .bind("now", now).bind("exp", leaseExp).bind("mac", macAddress).bind("uid", userId).bind("pid", pid)
                .bind("g", grantId).bind("i", instanceId).bind("r", RESOURCE_CORES)
                .execute();
        return renewed > 0;
    }

    private RenewOrExpired renewOrCaptureExpired(Handle h, String grantId, String instanceId,
                                                 String macAddress, String userId,
                                                 int cores, Duration leaseDuration) {
        Timestamp now = Timestamp.from(Instant.now());
        Timestamp leaseExp = Timestamp.from(Instant.now().plus(leaseDuration));

        if (tryRenew(h, grantId, instanceId, macAddress, userId, now, leaseExp)) {
            return new RenewOrExpired(true, List.of(), now, leaseExp);
        }

        // Remove this instance's own (expired) row so the INSERT does not
        // collide with it, then remove the other expired rows of the grant.
        h.createUpdate("DELETE FROM allocations WHERE grant_id = :g AND instance_id = :i AND resource_type = :r")
                .bind("g", grantId).bind("i", instanceId).bind("r", RESOURCE_CORES).execute();

        // Collect the expired rows before deleting them so they can be reported, and reconcile
        // pool_usage for them as reclaimExpired does.
        List<Object[]> expiredRows = h.createQuery(
                        "SELECT instance_id, resource_amount, mac_address FROM allocations " +
                        "WHERE grant_id = :g AND resource_type = :r AND lease_expires <= :now")
                .bind("g", grantId).bind("r", RESOURCE_CORES).bind("now", now)
                .map((rs, ctx) -> new Object[]{rs.getString(1), rs.getInt(2), rs.getString(3)})
                .list();
        h.createUpdate("DELETE FROM allocations WHERE grant_id = :g AND resource_type = :r AND lease_expires <= :now")
                .bind("g", grantId).bind("r", RESOURCE_CORES).bind("now", now).execute();
        recomputeUsageForRemovedRows(h, grantId, expiredRows, now);
        List<ExpiredAllocation> expired = expiredRows.stream()
                .map(row -> new ExpiredAllocation((String) row[0], (Integer) row[1]))
                .toList();

        return new RenewOrExpired(false, expired, now, leaseExp);
    }

    private void insertAllocationRow(Handle h, String grantId, String instanceId,
                                     String macAddress, String userId, int cores,
                                     Timestamp now, Timestamp leaseExp) {
        // Each inserted row gets a fresh random UUID as id. first_seen and last_seen both start at
        // the same now.
        h.createUpdate(
                        "INSERT INTO allocations (id, grant_id, instance_id, resource_type, resource_amount, " +
                        " first_seen, last_seen, lease_expires, mac_address, process_id, user_id) " +
                        "VALUES (:id, :g, :i, :r, :cores, :now, :now, :exp, :mac, :pid, :uid)")
                .bind("id", UUID.randomUUID().toString())
                .bind("g", grantId).bind("i", instanceId).bind("r", RESOURCE_CORES).bind("cores", cores)
                .bind("now", now).bind("exp", leaseExp).bind("mac", macAddress)
                .bind("pid", ProcessHandle.current().pid())
                .bind("uid", userId)
                .execute();
    }

    /**
     * Upserts the pool-usage row for this MAC (or, when {@code macAddress} is
     * null, for this instance). Raises {@code cores} on a larger incoming
     * claim; never lowers.
     *
     * <p>Plain conditional {@code UPDATE ... CASE} then {@code INSERT}, not
     * a driver-specific upsert form. A lost-race INSERT collision on the
     * unique grant+resource+key index falls back to the UPDATE.</p>
     */
    private void recordUsageForAudit(Handle h, String grantId,
                                     String macAddress, String instanceId, int cores) {
        String groupKey = macAddress != null ? macAddress : instanceId;
        // Example: a stored 4 with incoming 8 becomes 8. A stored 4 with incoming 2 stays 4. Zero
        // rows updated means no row exists yet for this key.
        boolean updated = h.createUpdate(
                        "UPDATE pool_usage SET cores = CASE WHEN cores < :cores THEN :cores ELSE cores END " +
                        "WHERE grant_id = :g AND resource_type = :r AND group_key = :k")
                .bind("cores", cores).bind("g", grantId).bind("r", RESOURCE_CORES).bind("k", groupKey)
                .execute() > 0;
        if (updated) return;
        // PostgreSQL aborts the transaction on a failed statement; the savepoint lets the
        // fallback UPDATE below run after a collision.
        h.savepoint("pool_usage_insert");
        try {
            h.createUpdate("INSERT INTO pool_usage (grant_id, resource_type, group_key, cores) VALUES (:g, :r, :k, :cores)")
                    .bind("g", grantId).bind("r", RESOURCE_CORES).bind("k", groupKey).bind("cores", cores)
                    .execute();
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            // Only a unique violation is absorbed. Any other failure, or one without an
            // SQLException cause, propagates unchanged.
            if (!(cause instanceof SQLException sq) || !isUniqueViolation(sq)) throw e;
            // Lost the INSERT race; the row exists now, just take the UPDATE branch.
            h.rollbackToSavepoint("pool_usage_insert");
            h.createUpdate("UPDATE pool_usage SET cores = CASE WHEN cores < :cores THEN :cores ELSE cores END " +
                           "WHERE grant_id = :g AND resource_type = :r AND group_key = :k")
                    .bind("cores", cores).bind("g", grantId).bind("r", RESOURCE_CORES).bind("k", groupKey)
                    .execute();
        }
    }

    /**
     * Sums the persisted pool-usage rows for this grant.
     */
    private int totalUsage(Handle h, String grantId) {
        // COALESCE returns 0 when the grant has no pool_usage rows.
        return h.createQuery("SELECT COALESCE(SUM(cores), 0) FROM pool_usage " +
                             "WHERE grant_id = :g AND resource_type = :r")
                .bind("g", grantId).bind("r", RESOURCE_CORES)
                .mapTo(Integer.class).one();
    }

    /**
     * Reconciles the audit row when an allocation leaves the pool. When
     * {@code macAddress} is known, the remaining active rows for the same
     * MAC dictate what the audit value should shrink to (max, not sum —
     * dual boxes claim the same slot). If no rows remain, the audit row is
     * deleted outright. When {@code macAddress} is null (legacy path) the
     * audit row is keyed on {@code instanceId} and is simply deleted.
     */
    private void recomputeUsageAfterRemoval(Handle h, String grantId,
                                            String macAddress, String instanceId,
                                            Timestamp now) {
        // With a MAC, the row is set to the max of the MAC's remaining live allocations, and this
        // can lower it. Example: rows of 8 and 4, remove the 8, and the value becomes 4. The
        // instanceId is ignored on this path.
        if (macAddress != null) {
            Integer remainingMax = liveMaxForMac(h, grantId, macAddress, now);
            if (remainingMax != null) {
                h.createUpdate("UPDATE pool_usage SET cores = :cores " +
                               "WHERE grant_id = :g AND resource_type = :r AND group_key = :k")
                        .bind("cores", remainingMax).bind("g", grantId).bind("r", RESOURCE_CORES)
                        .bind("k", macAddress)
                        .execute();
                return;
            }
        }
        // This is reached when the MAC has no live rows left, or when there is no MAC. The key
        // then falls back to the instance.
        String groupKey = macAddress != null ? macAddress : instanceId;
        h.createUpdate("DELETE FROM pool_usage WHERE grant_id = :g AND resource_type = :r AND group_key = :k")
                .bind("g", grantId).bind("r", RESOURCE_CORES).bind("k", groupKey)
                .execute();
    }

    // ── Transaction + retry helpers ───────────────────────────────────────────

    /** Wraps {@code jdbi.inTransaction(callback)}, unwrapping {@link JdbiException} into the JDBC-checked shape. */
    private <T> T runTransaction(String failureContext,
                                 HandleCallback<T, RuntimeException> callback) throws SQLException {
        try {
            return jdbi.inTransaction(callback);
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException sq) throw sq;
            throw new SQLException(failureContext + ": " + e.getMessage(), e);
        }
    }

    /**
     * Retries {@code action} with exponential-backoff-plus-jitter up to
     * {@link #LOCK_RETRY_ATTEMPTS} times. Only lock-contention signals
     * trigger a retry — everything else propagates immediately.
     */
    private <T> T withLockRetry(SqlOperation<T> action) throws SQLException {
        // Attempts run from 1 to LOCK_RETRY_ATTEMPTS, and only attempts before the last one sleep.
        for (int attempt = 1; attempt <= LOCK_RETRY_ATTEMPTS; attempt++) {
            try {
                return action.run();
            } catch (SQLException e) {
                // A non-contention error rethrows on the first attempt. On the last attempt even a
                // contention error is rethrown as is.
                if (!isLockContention(e) || attempt == LOCK_RETRY_ATTEMPTS) throw e;
                sleepWithJitter(attempt);
            }
        }
        // Unreachable — the loop either returns on the first success, or
        // rethrows on the final attempt / non-retryable SQLException.
        throw new IllegalStateException("unreachable — loop always returns or throws");
    }

    /**
     * True iff the SQLException is one of the transient lock /
     * serialization signals worth retrying: SQLState 55P03, 40001, a
     * state starting with 50200, or a message mentioning a lock timeout
     * or an unavailable lock.
     */
    private static boolean isLockContention(SQLException e) {
        String state = e.getSQLState();
        if ("55P03".equals(state)) return true;                    // PG: lock_not_available (our FOR UPDATE NOWAIT)
        if ("40001".equals(state)) return true;                    // serialization failure
        if (state != null && state.startsWith("50200")) return true; // lock timeout
        String msg = e.getMessage();
        if (msg == null) return false;
        String lower = msg.toLowerCase(Locale.ROOT);
        // This is a message fallback for drivers that use other states. It needs "lock" together
        // with "timeout" or "not available", compared case-insensitively under Locale.ROOT.
        return lower.contains("lock") && (lower.contains("timeout") || lower.contains("not available"));
    }

    /** Unique-violation check via SQLState 23505. */
    private static boolean isUniqueViolation(SQLException e) {
        return "23505".equals(e.getSQLState());
    }

    private static void sleepWithJitter(int attempt) {
        // The cap doubles per attempt and stops at 320 ms: attempt 1 sleeps 0–20 ms, 2 up to 40, 3
        // up to 80, 4 up to 160, 5 up to 320. Attempt 6 rethrows without sleeping, so the total
        // wait is at most 620 ms.
        long cap = Math.min(LOCK_RETRY_MAX_CAP_MILLIS, LOCK_RETRY_BASE_MILLIS * (1L << attempt));
        // A floor of 0 means any retry may run again with no delay at all.
        long backoff = ThreadLocalRandom.current().nextLong(0, cap + 1);
        // The interrupt flag is restored and the sleep is cut short, so the next attempt starts
        // immediately.
        try { Thread.sleep(backoff); } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Evicts every allocation whose lease has elapsed, reconciles
     * {@code pool_usage}, and returns the evicted rows so the caller can
     * log/audit.
     */
    public List<ExpiredAllocation> reclaimExpired(String grantId) throws SQLException {
        ensureLockRowExists(grantId);
        return withLockRetry(() -> runTransaction("Reclaiming expired allocations failed", h -> {
            // Row lock — a concurrent reclaim + admission serialize here.
            h.createQuery("SELECT 1 FROM pool_locks WHERE grant_id = :g AND resource_type = :r FOR UPDATE NOWAIT")
                    .bind("g", grantId).bind("r", RESOURCE_CORES).mapTo(Integer.class).findFirst();

            Timestamp now = Timestamp.from(Instant.now());
            List<Object[]> expiredRows = h.createQuery(
                            "SELECT instance_id, resource_amount, mac_address FROM allocations " +
                            "WHERE grant_id = :g AND resource_type = :r AND lease_expires <= :now")
                    .bind("g", grantId).bind("r", RESOURCE_CORES).bind("now", now)
                    .map((rs, ctx) -> new Object[]{rs.getString(1), rs.getInt(2), rs.getString(3)})
                    .list();
            h.createUpdate("DELETE FROM allocations WHERE grant_id = :g AND resource_type = :r AND lease_expires <= :now")
                    .bind("g", grantId).bind("r", RESOURCE_CORES).bind("now", now).execute();
            // This must follow the DELETE so the MAX query in recomputeUsageAfterRemoval no longer
            // sees the removed rows.
            recomputeUsageForRemovedRows(h, grantId, expiredRows, now);
            // row[1] holds an Integer boxed from getInt, so this cast does not fail.
            return expiredRows.stream()
                    .map(row -> new ExpiredAllocation((String) row[0], (Integer) row[1]))
                    .toList();
        }));
    }

    /**
     * Bulk-releases every allocation whose {@code process_id} matches the
     * given PID.
     *
     * <p>Locked on the {@code pool_locks} row to serialize with any
     * concurrent admission. Returns the released rows.</p>
     */
    public List<ExpiredAllocation> releaseByProcessId(String grantId, long processId) throws SQLException {
        ensureLockRowExists(grantId);
        // Matches the pid stored at insert or at the last renewal through allocate. heartbeat does
        // not update process_id.
        return withLockRetry(() -> runTransaction("Release by process id failed", h -> {
            h.createQuery("SELECT 1 FROM pool_locks WHERE grant_id = :g AND resource_type = :r FOR UPDATE NOWAIT")
                    .bind("g", grantId).bind("r", RESOURCE_CORES).mapTo(Integer.class).findFirst();
            List<Object[]> releasedRows = h.createQuery(
                            "SELECT instance_id, resource_amount, mac_address FROM allocations " +
                            "WHERE grant_id = :g AND resource_type = :r AND process_id = :pid")
                    .bind("g", grantId).bind("r", RESOURCE_CORES).bind("pid", processId)
                    .map((rs, ctx) -> new Object[]{rs.getString(1), rs.getInt(2), rs.getString(3)})
                    .list();
            h.createUpdate("DELETE FROM allocations WHERE grant_id = :g AND resource_type = :r AND process_id = :pid")
                    .bind("g", grantId).bind("r", RESOURCE_CORES).bind("pid", processId).execute();
            // Unlike reclaimExpired, this removes rows whatever their lease. The fresh now only
            // bounds which MAC rows still count as live in the recompute.
            recomputeUsageForRemovedRows(h, grantId, releasedRows, Timestamp.from(Instant.now()));
            return releasedRows.stream()
                    .map(row -> new ExpiredAllocation((String) row[0], (Integer) row[1]))
                    .toList();
        }));
    }

    /**
     * Recompute {@code pool_usage} for every group touched by a batch of
     * removed rows. Called after the {@code DELETE} has already fired so the
     * recompute SELECT-MAX sees the post-delete state. MAC-keyed rows get one
     * {@link #recomputeUsageAfterRemoval} call per unique MAC; rows with
     * no MAC get one call per instance.
     */
    private void recomputeUsageForRemovedRows(Handle h, String grantId,
                                              List<Object[]> removedRows, Timestamp now) {
        // LinkedHashSet removes duplicates, so several removed rows on one MAC lead to a single
        // recompute for it. The order is the order the rows came back.
        Set<String> macsToRecompute = new LinkedHashSet<>();
        Set<String> instancesToRecompute = new LinkedHashSet<>();
        for (Object[] row : removedRows) {
            String mac = (String) row[2];
            if (mac != null) macsToRecompute.add(mac);
            else instancesToRecompute.add((String) row[0]);
        }
        for (String mac : macsToRecompute) {
            recomputeUsageAfterRemoval(h, grantId, mac, null, now);
        }
        for (String instanceId : instancesToRecompute) {
            recomputeUsageAfterRemoval(h, grantId, null, instanceId, now);
        }
    }

    /**
     * Uses the store-level TTL even for rows created by checkout with their own duration. There is
     * no lease_expires filter, so a row whose lease has passed but has not been deleted is
     * extended too. A match of zero rows is not reported.
     */
    public void heartbeat(String grantId, String instanceId) throws SQLException {
        try {
            Timestamp now = Timestamp.from(Instant.now());
            Timestamp leaseExp = Timestamp.from(Instant.now().plusSeconds(leaseTtlSeconds));
            jdbi.useHandle(h -> h.createUpdate(
                            "UPDATE allocations SET last_seen = :now, lease_expires = :exp " +
                            "WHERE grant_id = :g AND instance_id = :i AND resource_type = :r")
                    .bind("now", now).bind("exp", leaseExp)
                    .bind("g", grantId).bind("i", instanceId).bind("r", RESOURCE_CORES)
                    .execute());
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException sq) throw sq;
            throw new SQLException("Heartbeat failed: " + e.getMessage(), e);
        }
    }

    public List<ExpiredAllocation> release(String grantId, String instanceId) throws SQLException {
        try {
            // This runs on a plain handle, not inside inTransaction, and takes no pool_locks lock.
            return jdbi.withHandle(h -> {
                Object[] row = h.createQuery(
                                "SELECT resource_amount, mac_address FROM allocations " +
                                "WHERE grant_id = :g AND instance_id = :i AND resource_type = :r")
                        .bind("g", grantId).bind("i", instanceId).bind("r", RESOURCE_CORES)
                        .map((rs, ctx) -> new Object[]{rs.getInt(1), rs.getString(2)})
                        .findOne().orElse(null);

                h.createUpdate("DELETE FROM allocations WHERE grant_id = :g AND instance_id = :i AND resource_type = :r")
                        .bind("g", grantId).bind("i", instanceId).bind("r", RESOURCE_CORES)
                        .execute();

                // When no row was found, macAddress is null, so the recompute deletes the
                // pool_usage row keyed by this instanceId.
                String macAddress = row != null ? (String) row[1] : null;
                recomputeUsageAfterRemoval(h, grantId, macAddress, instanceId, Timestamp.from(Instant.now()));
                return row != null
                        ? List.of(new ExpiredAllocation(instanceId, (int) row[0]))
                        : List.of();
            });
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException sq) throw sq;
            throw new SQLException("Release failed: " + e.getMessage(), e);
        }
    }

    /** The largest live claim on {@code macAddress}, or null when it has none. */
    private Integer liveMaxForMac(Handle h, String grantId, String macAddress, Timestamp now) {
        return h.createQuery(
                        "SELECT MAX(resource_amount) FROM allocations " +
                        "WHERE grant_id = :g AND resource_type = :r AND mac_address = :k " +
                        "AND lease_expires > :now")
                .bind("g", grantId).bind("r", RESOURCE_CORES).bind("k", macAddress).bind("now", now)
                .mapTo(Integer.class).findOne().orElse(null);
    }

    private int countSum(Handle h, String grantId, Timestamp now) {
        return h.createQuery(
                        "SELECT COALESCE(SUM(resource_amount), 0) FROM allocations " +
                        "WHERE grant_id = :g AND resource_type = :r AND lease_expires > :now")
                .bind("g", grantId).bind("r", RESOURCE_CORES).bind("now", now)
                .mapTo(Integer.class).one();
    }

    /**
     * MAC-group count. Rows with NULL mac_address are not counted; rows with
     * a MAC contribute the MAX amount once per MAC — so a MAC advertising
     * two instances reserves max(cores_a, cores_b), not cores_a + cores_b.
     */
    private int countGroupedByMac(Handle h, String grantId, Timestamp now) {
        // Example: live rows of 4 and 8 cores on one MAC and 2 on another give max(4, 8) + 2 = 10.
        // COALESCE turns a grant with no live MAC rows into 0.
        return h.createQuery(
                        "SELECT COALESCE(SUM(mac_cores), 0) FROM ( " +
                        " SELECT MAX(resource_amount) AS mac_cores " +
                        " FROM allocations " +
                        " WHERE grant_id = :g AND resource_type = :r AND lease_expires > :now " +
                        "   AND mac_address IS NOT NULL " +
                        " GROUP BY mac_address" +
                        ") t")
                .bind("g", grantId).bind("r", RESOURCE_CORES).bind("now", now)
                .mapTo(Integer.class).one();
    }

    // ── Lock row management ───────────────────────────────────────────────────

    /**
     * Idempotent INSERT guaranteeing the {@code pool_locks} row exists.
     * Cached via {@code knownLockRows} so the hot path is one hash lookup.
     *
     * <p>JDBI 3 wraps JDBC errors in {@link JdbiException} whose cause is the
     * underlying {@link SQLException}; we unwrap explicitly so integrity
     * constraint violations (SQLState class 23) stay silent while any other
     * failure still propagates.</p>
     */
    private void ensureLockRowExists(String grantId) throws SQLException {
        // Entries are never removed from the cache. After a grant is cached, this instance never
        // inserts its lock row again.
        if (knownLockRows.contains(grantId)) return;
        try {
            jdbi.useHandle(h -> h.execute(
                    "INSERT INTO pool_locks (grant_id, resource_type) VALUES (?, ?)",
                    grantId, RESOURCE_CORES));
            knownLockRows.add(grantId);
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException sq) {
                // SQLState class 23 = integrity constraint violation (row already inserted)
                if (sq.getSQLState() != null && sq.getSQLState().startsWith("23")) {
                    knownLockRows.add(grantId); // already exists — that's fine
                    return;
                }
                throw sq;
            }
            throw new SQLException("Failed to ensure lock row: " + e.getMessage(), e);
        }
    }
}
