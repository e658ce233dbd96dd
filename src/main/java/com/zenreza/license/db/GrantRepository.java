package com.zenreza.license.db;

import com.zenreza.license.LicenseDatabaseException;
import com.zenreza.license.LicenseException;
import com.zenreza.license.LicenseNotFoundException;
import com.zenreza.license.audit.AuditChainStatus;
import com.zenreza.license.hardware.MacAddress;
import com.zenreza.license.jwt.BoundAllocation;
import com.zenreza.license.jwt.Edition;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantLoader;
import com.zenreza.license.jwt.GrantMode;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.jwt.KeyStore;
import com.zenreza.license.jwt.MeteringType;
import com.zenreza.license.security.SecurityConfig;
import com.zenreza.license.security.SecurityGuard;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.JdbiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository for stored license grants.
 *
 * <p>Grants are upserted via {@link #store}. All read methods load the stored
 * JWT from the database, compare it with its stored hash and verify its
 * signature. On integrity failure a {@code LicenseException} is thrown. On
 * database failure a {@code LicenseDatabaseException} is thrown.
 */
public class GrantRepository {

    private static final Logger log = LoggerFactory.getLogger(GrantRepository.class);

    private final Jdbi jdbi;
    private final GrantLoader grantLoader;
    private final SecurityConfig securityConfig;
    private final SqlDialect dialect;

    public static final String CHECKOUT_EXPIRES_KEY = "checkout_expires_at";

    /**
     * Creates a new GrantRepository using the provided dialect-aware
     * {@link LicenseDataSource}.
     *
     * @param dataSource      data source used to open DB connections
     * @param keyStore        public keys for JWT signature verification
     * @param securityConfig  security configuration for tamper detection
     * @throws LicenseException if a class integrity check fails
     */
    public GrantRepository(LicenseDataSource dataSource, KeyStore keyStore,
                           SecurityConfig securityConfig)
            throws LicenseException {
        this.dialect = dataSource.getDialect();
        this.grantLoader = new GrantLoader(keyStore);
        this.securityConfig = securityConfig;
        this.jdbi = Jdbi.create(() -> {
            try {
                return dataSource.getConnection();
            } catch (LicenseDatabaseException e) {
                // Jdbi's connection factory may only throw SQLException. Rethrowing the driver's
                // own SQLException keeps its SQLState and message intact instead of adding another
                // wrapper.
                throw e.getCause() instanceof SQLException sq ? sq : new SQLException(e.getMessage(), e);
            }
        });
        // These checks run after all fields are set. A failure throws out of the constructor, so
        // no instance is returned.
        SecurityGuard.verifyClassIntegrity(GrantRepository.class, securityConfig);
        SecurityGuard.verifyClassIntegrity(GrantLoader.class, securityConfig);
    }

    /**
     * Upserts a grant.
     */
    public void store(Grant grant) throws LicenseDatabaseException {
        try {
            jdbi.useHandle(h -> storeInHandle(h, grant));
        } catch (JdbiException e) {
            throw dbException("Failed to store grant", e);
        }
    }

    /**
     * Persists a freshly renewed grant and updates {@code last_checkin} in a
     * single transaction.
     *
     * @param grant       the renewed grant whose {@code rawJwt} should be persisted
     * @param checkinTime the time at which the renewal completed
     */
    public void storeCheckInResult(Grant grant, Instant checkinTime)
            throws LicenseDatabaseException {
        try {
            jdbi.useTransaction(h -> {
                storeInHandle(h, grant);
                // This runs in the same transaction as the upsert, so the new JWT and last_checkin
                // are committed together or both rolled back. The row always exists here because
                // the upsert just wrote it.
                h.createUpdate("UPDATE grants SET last_checkin = :ts WHERE id = :id")
                        .bind("ts", Timestamp.from(checkinTime))
                        .bind("id", grant.getId())
                        .execute();
            });
        } catch (JdbiException e) {
            throw dbException("Failed to store check-in result", e);
        }
    }

    /**
     * Binds the grant's columns onto {@code h} and executes the dialect's
     * upsert. Shared between {@link #store(Grant)} and
     * {@link #storeCheckInResult(Grant, Instant)}.
     */
    private void storeInHandle(Handle h, Grant grant) {
        h.createUpdate(dialect.upsertGrant())
                .bind("id", grant.getId())
                .bind("tenant", grant.getTenant())
                .bind("product", grant.getProduct())
                .bind("edition", grant.getEdition())
                .bind("mode", grant.getMode().name())
                .bind("instanceBinding", grant.getInstanceBinding())
                .bind("licensedCores", licensedCores(grant))
                .bind("boundMacs", boundMacs(grant))
                .bind("rawJwt", grant.getRawJwt())
                .bind("jwtHash", sha256Hex(grant.getRawJwt()))
                .bind("expiresAt", Timestamp.from(grant.getExpiresAt()))
                .bind("type", grant.getType().name())
                .bind("meteringType", grant.getMeteringType().name())
                .execute();
    }

    /**
     * Returns the most recently imported grant of the given type.
     *
     * <p>The returned grant is hash- and signature-verified; a grant whose JWT
     * claims a different type than the database row raises {@link LicenseException}.
     *
     * @param type grant type to filter by
     * @return the verified grant, or empty if none matches
     * @throws LicenseException if the stored row fails verification
     */
    public Optional<Grant> findByType(GrantType type) throws LicenseException {
        String sql = dialect.appendLimit1("SELECT raw_jwt, jwt_hash FROM grants WHERE type = :type ORDER BY imported_at DESC");
        Optional<Grant> g = findGrant(sql, Map.of("type", type.name()));
        // This compares the signed claim with the column used to filter. A row whose type column
        // disagrees with its JWT is rejected, not returned.
        if (g.isPresent() && g.get().getType() != type) {
            throw new LicenseException(LicenseException.ErrorCode.INVALID_SIGNATURE,
                    "Grant type mismatch: JWT claims type=" + g.get().getType()
                    + " but database row has type=" + type);
        }
        return g;
    }

    public Optional<Grant> findByType(GrantType type, MeteringType meteringType) throws LicenseException {
        return findByType(type, meteringType, null);
    }

    public Optional<Grant> findByType(GrantType type, MeteringType meteringType, Edition edition)
            throws LicenseException {
        // A null edition drops the edition filter, so grants of any edition match.
        String sql = dialect.appendLimit1("SELECT raw_jwt, jwt_hash FROM grants WHERE type = :type AND metering_type = :meteringType"
                + (edition != null ? " AND edition = :edition" : "")
                + " ORDER BY imported_at DESC");
        var params = new HashMap<String, Object>();
        params.put("type", type.name());
        params.put("meteringType", meteringType.name());
        if (edition != null) { params.put("edition", edition.toWireValue()); }
        Optional<Grant> g = findGrant(sql, params);
        if (g.isPresent() && g.get().getType() != type) {
            throw new LicenseException(LicenseException.ErrorCode.INVALID_SIGNATURE,
                    "Grant type mismatch: JWT claims type=" + g.get().getType()
                    + " but database row has type=" + type);
        }
        return g;
    }

    /**
     * Returns the most recently imported grant, or empty if none is stored.
     *
     * @return the latest grant, or empty if none
     * @throws LicenseException if the stored JWT fails verification
     */
    public Optional<Grant> find() throws LicenseException {
        String sql = dialect.appendLimit1("SELECT raw_jwt, jwt_hash FROM grants ORDER BY imported_at DESC");
        return findGrant(sql, Map.of());
    }

    /**
     * Returns the grant with the given ID, or empty if not found.
     *
     * <p>Security-critical: calls {@link #loadAndVerify(String, String)} before returning.
     *
     * @param grantId ID matching the primary key of the database row
     * @return the verified grant, or empty if no row exists with that ID
     * @throws LicenseException if the stored JWT fails signature verification
     */
    public Optional<Grant> findById(String grantId) throws LicenseException {
        // This lookup has no ORDER BY; findGrant takes the first row returned.
        return findGrant("SELECT raw_jwt, jwt_hash FROM grants WHERE id = :id", Map.of("id", grantId));
    }

    /**
     * Rows that fail verification are logged and left out, so one bad row does not hide the rest.
     */
    public List<Grant> findAll() throws LicenseException {
        return findGrants("SELECT raw_jwt, jwt_hash FROM grants ORDER BY imported_at DESC", Map.of(), true);
    }

    public List<Grant> findAllByType(GrantType type) throws LicenseException {
        String sql = "SELECT raw_jwt, jwt_hash FROM grants WHERE type = :type ORDER BY imported_at DESC";
        List<Grant> grants = findGrants(sql, Map.of("type", type.name()), true);
        // Unloadable rows are skipped, but a single type mismatch fails the whole call.
        for (Grant g : grants) {
            if (g.getType() != type) {
                throw new LicenseException(LicenseException.ErrorCode.INVALID_SIGNATURE,
                        "Grant type mismatch: JWT claims type=" + g.getType()
                        + " but database row has type=" + type);
            }
        }
        return grants;
    }

    public List<Grant> findAllByType(GrantType type, MeteringType meteringType) throws LicenseException {
        return findAllByType(type, meteringType, null);
    }

    public List<Grant> findAllByType(GrantType type, MeteringType meteringType, Edition edition)
            throws LicenseException {
        String sql = "SELECT raw_jwt, jwt_hash FROM grants WHERE type = :type AND metering_type = :meteringType"
                + (edition != null ? " AND edition = :edition" : "")
                + " ORDER BY imported_at DESC";
        var params = new HashMap<String, Object>();
        params.put("type", type.name());
        params.put("meteringType", meteringType.name());
        if (edition != null) {
            params.put("edition", edition.toWireValue());
        }
        List<Grant> grants = findGrants(sql, params, true);
        for (Grant g : grants) {
            if (g.getType() != type) {
                throw new LicenseException(LicenseException.ErrorCode.INVALID_SIGNATURE,
                        "Grant type mismatch: JWT claims type=" + g.getType()
                        + " but database row has type=" + type);
            }
        }
        return grants;
    }

    public Optional<Grant> findForMac(GrantType type, List<MacAddress> macs) throws LicenseException {
        return resolveForMac(findAllByType(type), macs);
    }

    public Optional<Grant> findForMac(GrantType type, MeteringType meteringType, List<MacAddress> macs)
            throws LicenseException {
        return resolveForMac(findAllByType(type, meteringType), macs);
    }

    /**
     * Returns the best grant for any of the given MACs, with edition+metering
     * filtering.
     *
     * <p><b>Selection policy:</b>
     * <ol>
     *   <li>No candidates: empty result.</li>
     *   <li>Bound grants whose allocation covers one of the MACs: pick the one
     *       with the latest {@code expiresAt}; not-yet-expired grants always
     *       rank above expired ones.</li>
     *   <li>No bound match: the most recently imported candidate.</li>
     * </ol>
     */
    public Optional<Grant> findForMac(GrantType type, MeteringType meteringType, Edition edition,
                                       List<MacAddress> macs) throws LicenseException {
        return resolveForMac(findAllByType(type, meteringType, edition), macs);
    }

    /**
     * Candidates come ordered newest import first, so get(0) below is the most recent. An empty
     * macs list never yields a bound match. The fallback ignores mode, so it can return a BOUND
     * grant allocated to other MACs.
     */
    private Optional<Grant> resolveForMac(List<Grant> candidates, List<MacAddress> macs) {
        if (candidates.isEmpty()) return Optional.empty();
        List<Grant> boundMatches = candidates.stream()
                .filter(g -> g.getMode() == GrantMode.BOUND)
                .filter(g -> macs.stream().anyMatch(mac ->
                        g.getAllocationForMac(mac.getAddress()) != null))
                .toList();
        if (boundMatches.isEmpty()) {
            return Optional.of(candidates.get(0));
        }
        // Boolean orders false before true, so max() prefers unexpired grants and then the later
        // expiresAt. Example: two unexpired matches expiring in 10 and 30 days give the 30-day
        // one; an unexpired grant beats any expired one.
        return boundMatches.stream()
                .max(Comparator.comparing((Grant g) -> !g.isExpired())
                        .thenComparing(Grant::getExpiresAt));
    }

    private Optional<Grant> findGrant(String sql, Map<String, Object> params)
            throws LicenseException {
        // Passes skipUnloadable=false, so a single lookup surfaces a verification failure instead
        // of returning empty.
        return findGrants(sql, params).stream().findFirst();
    }

    /**
     * Returns true once the stored checkout expiry lies in the past. A missing
     * or unparsable value, or a database failure, counts as not expired.
     */
    private boolean isCheckoutExpired() {
        try {
            return jdbi.withHandle(h ->
                    h.createQuery("SELECT metadata_value FROM metadata WHERE metadata_key = :key")
                            .bind("key", CHECKOUT_EXPIRES_KEY)
                            .mapTo(String.class)
                            .findFirst()
                            .map(v -> {
                                try { return Instant.parse(v).isBefore(Instant.now()); }
                                catch (Exception e) { return false; }
                            })
                            .orElse(false));
        } catch (JdbiException e) { return false; }
    }

    private List<Grant> findGrants(String sql, Map<String, Object> params)
            throws LicenseException {
        return findGrants(sql, params, false);
    }

    private record RawGrantRow(String rawJwt, String storedHash) {}

    /**
     * Executes the given SQL query and loads + verifies each row's JWT.
     * Returns an empty list once the checkout has expired.
     *
     * @param sql            the SQL query, must select {@code raw_jwt} and {@code jwt_hash}
     * @param params         named bind parameters for the query
     * @param skipUnloadable if true, rows failing verification are logged and skipped
     *                       instead of raising {@link LicenseException}
     * @return verified grants; empty list if the query returns no rows
     */
    private List<Grant> findGrants(String sql, Map<String, Object> params, boolean skipUnloadable)
            throws LicenseException {
        // This gate runs before the query, so once the checkout has expired every reader built on
        // findGrants returns an empty list or an empty Optional instead of throwing.
        if (isCheckoutExpired()) return List.of();
        List<RawGrantRow> rows;
        try {
            rows = jdbi.withHandle(h -> {
                var q = h.createQuery(sql);
                params.forEach(q::bind);
                // The SQL must select columns named exactly raw_jwt and jwt_hash.
                return q.map((rs, ctx) -> new RawGrantRow(
                        rs.getString("raw_jwt"),
                        rs.getString("jwt_hash")
                )).list();
            });
        } catch (JdbiException e) {
            throw dbException("Failed to load grant", e);
        }

        List<Grant> result = new ArrayList<>(rows.size());
        for (RawGrantRow row : rows) {
            try {
                result.add(loadAndVerify(row.rawJwt(), row.storedHash()));
            } catch (LicenseException e) {
                // Only verification failures reach here; database errors were already thrown
                // above.
                if (!skipUnloadable) throw e;
                log.warn("Skipping unloadable grant row: {}", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Verifies the stored hash against the raw JWT, then parses + signature-verifies it.
     * A {@code null} stored hash skips the hash comparison.
     *
     * @param rawJwt    the DB-stored raw JWT
     * @param storedHash the DB-stored SHA-256 hex digest, or {@code null}
     * @return the parsed and signature-verified grant
     * @throws LicenseException if the hash does not match or signature verification fails
     */
    private Grant loadAndVerify(String rawJwt, String storedHash) throws LicenseException {
        // The hash is compared before parsing, so altered JWT text fails here, before signature
        // checks. HexFormat.of() yields lowercase hex, so the stored value must match it character
        // for character.
        if (storedHash != null && !storedHash.equals(sha256Hex(rawJwt))) {
            throw new LicenseException(LicenseException.ErrorCode.INVALID_SIGNATURE,
                    "Grant record hash mismatch — database may have been tampered with");
        }
        return grantLoader.load(rawJwt, false);
    }

    /**
     * Returns {@code true} if at least one grant with the given type exists.
     *
     * <p>This is a lightweight existence check — it executes a {@code SELECT 1}
     * and does NOT load or verify the JWT signature. Returns {@code false} once
     * the checkout has expired.
     *
     * @param type grant type to check
     * @return {@code true} if one or more matching grants exist
     * @throws LicenseDatabaseException if the database cannot be read
     */
    public boolean existsByType(GrantType type) throws LicenseDatabaseException {
        // No row is verified here, so true does not mean findByType will return a grant; it may
        // still throw.
        if (isCheckoutExpired()) return false;
        String sql = dialect.appendLimit1("SELECT 1 FROM grants WHERE type = :type");
        try {
            return jdbi.withHandle(h ->
                    h.createQuery(sql)
                            .bind("type", type.name())
                            .mapTo(Integer.class)
                            .findFirst()
                            .isPresent()
            );
        } catch (JdbiException e) {
            throw dbException("Failed to check grant existence", e);
        }
    }

    public boolean existsByType(GrantType type, MeteringType meteringType)
            throws LicenseDatabaseException {
        return existsByType(type, meteringType, null);
    }

    public boolean existsByType(GrantType type, MeteringType meteringType, Edition edition)
            throws LicenseDatabaseException {
        if (isCheckoutExpired()) {
            return false;
        }
        String sql = dialect.appendLimit1("SELECT 1 FROM grants WHERE type = :type AND metering_type = :meteringType"
                + (edition != null ? " AND edition = :edition" : ""));
        try {
            return jdbi.withHandle(h -> {
                var q = h.createQuery(sql).bind("type", type.name()).bind("meteringType", meteringType.name());
                if (edition != null) { q.bind("edition", edition.toWireValue()); }
                return q.mapTo(Integer.class).findFirst().isPresent();
            });
        } catch (JdbiException e) {
            throw dbException("Failed to check grant existence", e);
        }
    }

    /**
     * Delete a grant by its ID.
     *
     * @param grantId ID of the grant to remove
     * @return {@code true} if a row was deleted, {@code false} if no row matched
     * @throws LicenseDatabaseException if the database cannot be written
     */
    public boolean deleteById(String grantId) throws LicenseDatabaseException {
        try {
            // The matching checkin_locks row and the entry in knownCheckinLockRows are left as
            // they are.
            return jdbi.withHandle(h ->
                    h.createUpdate("DELETE FROM grants WHERE id = :id")
                            .bind("id", grantId)
                            .execute() > 0
            );
        } catch (JdbiException e) {
            throw dbException("Failed to delete grant", e);
        }
    }

    /**
     * Updates the last successful check-in timestamp for a grant.
     *
     * @param grantId  grant ID
     * @param timestamp the check-in timestamp
     * @throws LicenseNotFoundException if the grant is not found
     * @throws LicenseDatabaseException if the database cannot be written
     */
    public void updateLastCheckin(String grantId, Instant timestamp)
            throws LicenseNotFoundException, LicenseDatabaseException {
        try {
            int updated = jdbi.withHandle(h ->
                    h.createUpdate("UPDATE grants SET last_checkin = :ts WHERE id = :id")
                            .bind("ts", Timestamp.from(timestamp))
                            .bind("id", grantId)
                            .execute()
            );
            // LicenseNotFoundException is not a JdbiException, so the catch below does not swallow
            // it.
            if (updated == 0) {
                throw new LicenseNotFoundException("Grant not found: " + grantId);
            }
        } catch (JdbiException e) {
            throw dbException("Failed to update check-in timestamp", e);
        }
    }

    /**
     * Returns the timestamp of the last successful check-in for a grant.
     *
     * @param grantId grant ID
     * @return last check-in instant, or empty if never checked in
     * @throws LicenseDatabaseException if the database cannot be read
     */
    public Optional<Instant> getLastCheckin(String grantId) throws LicenseDatabaseException {
        try {
            // A grant ID with no row also gives empty.
            return jdbi.withHandle(h ->
                    h.createQuery("SELECT last_checkin FROM grants WHERE id = :id")
                            .bind("id", grantId)
                            .map((rs, ctx) -> {
                                Timestamp ts = rs.getTimestamp("last_checkin");
                                return ts != null ? ts.toInstant() : null;
                            })
                            .findFirst()
            );
        } catch (JdbiException e) {
            throw dbException("Failed to get check-in timestamp", e);
        }
    }

    /**
     * Returns or creates an instance ID for this server.
     * The instance ID is stored in the metadata table.
     *
     * @return the instance ID
     * @throws LicenseDatabaseException if the ID cannot be stored
     */
    public String getInstanceId() throws LicenseDatabaseException {
        return InstanceId.getOrCreate(jdbi, dialect);
    }

    // ---- Checkin lock (DB-primary multi-instance coordination) ----

    private final Set<String> knownCheckinLockRows = ConcurrentHashMap.newKeySet();

    /**
     * Attempts to claim exclusive check-in responsibility for the given grant.
     *
     * <p>Uses an optimistic-claim pattern: only updates the row if no one else
     * holds a non-expired claim.</p>
     *
     * @param grantId       Grant ID to claim
     * @param instanceId    Instance ID of the claimer
     * @param leaseSeconds  Lease duration in seconds
     * @return true if the claim was successful
     */
    public boolean tryClaimCheckin(String grantId, String instanceId, long leaseSeconds)
            throws LicenseDatabaseException {
        // The row must exist first. An UPDATE on a missing row changes 0 rows and would read as a
        // lost claim.
        ensureCheckinLockRowExists(grantId);
        Instant now = Instant.now();
        Instant until = now.plusSeconds(leaseSeconds);
        try {
            // Exactly one changed row means this caller won. Example: leaseSeconds 300 makes
            // claimed_until now+300s, and every other claimer gets false until then; the holder
            // may claim again to renew. Both the lease and the expiry test use this JVM's clock.
            return jdbi.withHandle(h ->
                    h.createUpdate(
                            "UPDATE checkin_locks SET holder = :holder, claimed_until = :until "
                                    + "WHERE grant_id = :grantId "
                                    + "AND (claimed_until IS NULL OR claimed_until < :now OR holder = :holder)")
                            .bind("holder", instanceId)
                            .bind("until", Timestamp.from(until))
                            .bind("grantId", grantId)
                            .bind("now", Timestamp.from(now))
                            .execute() == 1
            );
        } catch (JdbiException e) {
            throw dbException("Failed to claim check-in lock", e);
        }
    }

    /**
     * Releases a previously claimed checkin lock for the given grant. Only releases
     * if the caller is still the holder.
     *
     * @param grantId       Grant ID
     * @param instanceId    Instance ID of the holder
     */
    public void releaseCheckinClaim(String grantId, String instanceId)
            throws LicenseDatabaseException {
        try {
            // The epoch is earlier than any now, so the next claim succeeds at once. The holder
            // filter means a call by a non-holder changes nothing; the row count is not checked.
            jdbi.useHandle(h ->
                    h.createUpdate(
                            "UPDATE checkin_locks SET claimed_until = :past "
                                    + "WHERE grant_id = :grantId AND holder = :holder")
                            .bind("past", Timestamp.from(Instant.EPOCH))
                            .bind("grantId", grantId)
                            .bind("holder", instanceId)
                            .execute()
            );
        } catch (JdbiException e) {
            throw dbException("Failed to release check-in lock", e);
        }
    }

    /**
     * The ID is cached only after the row is known to exist, and entries are never removed. When
     * two callers insert at once, the loser's constraint violation is taken as the row existing.
     * Any other SQLState is rethrown.
     */
    private void ensureCheckinLockRowExists(String grantId) throws LicenseDatabaseException {
        // Already-initialized rows are checked in memory to avoid repeated DB inserts.
        if (knownCheckinLockRows.contains(grantId)) return;
        try {
            jdbi.useHandle(h ->
                    h.execute("INSERT INTO checkin_locks (grant_id) VALUES (?)", grantId));
            knownCheckinLockRows.add(grantId);
        } catch (JdbiException e) {
            // An integrity-constraint violation (SQLState class 23) means the row already exists.
            Throwable cause = e.getCause();
            if (cause instanceof SQLException sq
                    && sq.getSQLState() != null
                    && sq.getSQLState().startsWith("23")) {
                knownCheckinLockRows.add(grantId);
                return;
            }
            throw dbException("Failed to ensure check-in lock row", e);
        }
    }

    /**
     * Records the most recent successful renewal for the given grant, stored
     * separately from {@code last_checkin} (see
     * {@link #updateLastCheckin(String, Instant)}).
     *
     * @param grantId  Grant ID
     * @param when     Time the renewal completed
     */
    public void recordRenewal(String grantId, Instant when) throws LicenseDatabaseException {
        ensureCheckinLockRowExists(grantId);
        try {
            jdbi.useHandle(h ->
                    h.createUpdate(
                            "UPDATE checkin_locks SET last_renewed_at = :when WHERE grant_id = :grantId")
                            .bind("when", Timestamp.from(when))
                            .bind("grantId", grantId)
                            .execute());
        } catch (JdbiException e) {
            throw dbException("Failed to record renewal", e);
        }
    }

    /**
     * Returns the most recent renewal timestamp recorded for the grant, or
     * empty if none has been recorded yet.
     *
     * @param grantId Grant ID
     * @return last renewal instant, or empty
     */
    public Optional<Instant> getLastRenewedAt(String grantId) throws LicenseDatabaseException {
        try {
            return jdbi.withHandle(h ->
                    h.createQuery("SELECT last_renewed_at FROM checkin_locks WHERE grant_id = :grantId")
                            .bind("grantId", grantId)
                            .map((rs, ctx) -> {
                                Timestamp ts = rs.getTimestamp("last_renewed_at");
                                return ts != null ? ts.toInstant() : null;
                            })
                            .findFirst()
                            .flatMap(Optional::ofNullable));
        } catch (JdbiException e) {
            throw dbException("Failed to read last renewal timestamp", e);
        }
    }

    // ---- Audit periodic check (cooldown-gated verification) ----

    /**
     * Atomically claims the right to run an audit-chain verification for the
     * given grant, subject to a cooldown window.
     *
     * <p>Only the first caller within the cooldown window gets {@code true};
     * subsequent callers get {@code false} until the cooldown elapses. The
     * update is a single conditional {@code UPDATE}, so concurrent callers
     * cannot both win a single window. This only writes the claim timestamp;
     * the outcome is stored via {@link #recordAuditCheckResult}.</p>
     *
     * @param grantId       grant whose audit state we're coordinating
     * @param cooldown      minimum time between successive checks
     * @return true if this caller won the claim and should run the verifier
     */
    public boolean tryClaimAuditCheck(String grantId, Duration cooldown)
            throws LicenseDatabaseException {
        // The claim is written before verification runs. A winner that never records a result
        // leaves the previous status with a fresh timestamp.
        ensureCheckinLockRowExists(grantId);
        Instant now = Instant.now();
        Instant cutoff = now.minus(cooldown);
        try {
            // Example: with a 1h cooldown and a last check 30 minutes ago, that time is after the
            // cutoff, nothing is updated, and the result is false.
            return jdbi.withHandle(h ->
                    h.createUpdate(
                            "UPDATE checkin_locks SET last_audit_check_at = :now "
                                    + "WHERE grant_id = :grantId "
                                    + "AND (last_audit_check_at IS NULL OR last_audit_check_at < :cutoff)")
                            .bind("now", Timestamp.from(now))
                            .bind("grantId", grantId)
                            .bind("cutoff", Timestamp.from(cutoff))
                            .execute() == 1
            );
        } catch (JdbiException e) {
            throw dbException("Failed to claim audit check", e);
        }
    }

    /**
     * Persists the outcome of an audit-chain run for the given grant; it can be
     * read back via {@link #getLastAuditCheckStatus}.
     */
    public void recordAuditCheckResult(String grantId, AuditChainStatus status)
            throws LicenseDatabaseException {
        ensureCheckinLockRowExists(grantId);
        try {
            jdbi.useHandle(h ->
                    h.createUpdate(
                            "UPDATE checkin_locks SET last_audit_check_status = :status "
                                    + "WHERE grant_id = :grantId")
                            .bind("status", status.name())
                            .bind("grantId", grantId)
                            .execute());
        } catch (JdbiException e) {
            throw dbException("Failed to record audit check result", e);
        }
    }

    /**
     * Returns the most recently recorded audit-check status for the grant,
     * or {@link AuditChainStatus#NOT_CHECKED} if none has been recorded yet.
     */
    public AuditChainStatus getLastAuditCheckStatus(String grantId)
            throws LicenseDatabaseException {
        try {
            return jdbi.withHandle(h ->
                    h.createQuery(
                            "SELECT last_audit_check_status FROM checkin_locks WHERE grant_id = :grantId")
                            .bind("grantId", grantId)
                            .map((rs, ctx) -> {
                                String v = rs.getString("last_audit_check_status");
                                // The column must hold an enum constant name, which
                                // recordAuditCheckResult writes via status.name().
                                return v != null ? AuditChainStatus.valueOf(v) : AuditChainStatus.NOT_CHECKED;
                            })
                            .findFirst()
                            .orElse(AuditChainStatus.NOT_CHECKED)
            );
        } catch (JdbiException e) {
            throw dbException("Failed to read last audit check status", e);
        }
    }

    // ---- Check-in scheduling ----

    /**
     * Returns true if a check-in is needed for the given grant.
     *
     * <p>A check-in is needed when the grant is ONLINE with a positive
     * {@code checkIntervalSeconds} and either no check-in has been recorded,
     * the last check-in lies in the future, or the earlier of the interval
     * deadline and the expiry (each moved forward by a lead time) has passed.
     *
     * <p>For offline grants, {@code checkIntervalSeconds} is ignored and this returns false.
     *
     * @param grant the grant being evaluated
     * @return true if a check-in is needed
     * @throws LicenseDatabaseException if the grant or metadata cannot be read
     */
    public boolean isCheckinNeeded(Grant grant) throws LicenseDatabaseException {
        if (!grant.isOnline()) return false;
        Integer intervalSeconds = grant.getCheckIntervalSeconds();
        // A null, zero or negative interval turns scheduling off for this grant.
        if (intervalSeconds == null || intervalSeconds <= 0) return false;

        Optional<Instant> lastCheckin = getLastCheckin(grant.getId());
        // A missing grant row also gives empty here, so it counts as needing a check-in.
        if (lastCheckin.isEmpty()) return true;

        Instant now = Instant.now();
        // A last check-in in the future (e.g. clock turned back) would push the
        // deadline out as well; force an immediate check-in instead.
        if (lastCheckin.get().isAfter(now)) return true;

        // Lead time is 10% of the interval, capped at 6h.
        long leadSeconds = Math.min(intervalSeconds / 10, 6 * 3600L);
        // Example: an interval of 86400 gives a lead of 8640, due 77760s after the last check-in.
        // An interval of 604800 would give 60480, capped at 21600. Integer division makes
        // intervals under 10 seconds have no lead.
        Instant intervalDeadline = lastCheckin.get()
                .plusSeconds(intervalSeconds).minusSeconds(leadSeconds);
        Instant expiryDeadline = grant.getExpiresAt().minusSeconds(leadSeconds);
        Instant deadline = intervalDeadline.isBefore(expiryDeadline)
                ? intervalDeadline : expiryDeadline;
        // A check-in is needed only strictly after the deadline; at the exact instant it is not
        // yet due.
        return now.isAfter(deadline);
    }

    private static Integer licensedCores(Grant grant) {
        // Quotas win even when boundInstances is also set. A missing "cores" entry gives null.
        if (grant.getQuotas() != null) return grant.getQuotas().get("cores");
        if (grant.getBoundInstances() != null)
            return grant.getBoundInstances().values().stream().mapToInt(BoundAllocation::cores).sum();
        return null;
    }

    private static String boundMacs(Grant grant) {
        if (grant.getBoundInstances() == null) return null;
        // Sorting makes the same MAC set always produce the same string whatever the map order,
        // e.g. keys "y","x" become "x, y".
        return grant.getBoundInstances().keySet().stream()
                .sorted()
                .collect(Collectors.joining(", "));
    }

    private static LicenseDatabaseException dbException(String msg, Throwable cause) {
        // Unwraps one level so the message and cause come from the driver's exception rather than
        // Jdbi's wrapper.
        Throwable root = cause.getCause() != null ? cause.getCause() : cause;
        return new LicenseDatabaseException(
                LicenseException.ErrorCode.INTERNAL_ERROR,
                msg + ": " + root.getMessage(), root);
    }

    private static String sha256Hex(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not reached in practice.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}
