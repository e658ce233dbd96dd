/*
 * Exercises GrantRepository on a rebuilt PostgreSQL schema, plus one H2 run, using grants it can
 * store but never verify. Writes, deletes and existence checks must still work, while every
 * verified read either throws INVALID_SIGNATURE or leaves the grant out. Other tests cover a
 * tampered raw_jwt caught by its stored hash, an expired checkout in the metadata table hiding all
 * grants, and check-in timestamps and deadlines. The rest cover the class-hash check in the
 * constructor, the per-grant check-in claim, renewal times, and the audit-check cooldown claim
 * with its recorded status.
 */
package com.zenreza.license.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.zenreza.license.LicenseException;
import com.zenreza.license.LicenseNotFoundException;
import com.zenreza.license.TestDatabases;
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

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every grant here is signed by a key that the repository's KeyStore does not
 * trust, so every verified read must refuse it.
 */
class GrantRepositoryTest {

    /**
     * Trusts only the public key of the first generated pair, registered under key id k1.
     */
    private static KeyStore keyStore;
    /**
     * Private key of a second pair; grants name k1 in their header but are signed with this key,
     * so their signatures never match k1.
     */
    private static RSAPrivateKey untrustedKey;
    /**
     * An empty class-name-to-hash map, the same form that constructorChecksClassIntegrity fills
     * with a real entry.
     */
    private static final SecurityConfig NO_HASHES = new SecurityConfig(Map.of());

    private String url;
    private GrantRepository repo;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keyStore = new KeyStore(Map.of("k1", gen.generateKeyPair().getPublic()));
        untrustedKey = (RSAPrivateKey) gen.generateKeyPair().getPrivate();
    }

    @BeforeEach
    void freshSchema() throws Exception {
        url = TestDatabases.postgres("grant_repository_test");
        repo = new GrantRepository(new LicenseDataSource(url, TestDatabases.PG_USER, ""), keyStore, NO_HASHES);
    }

    /**
     * The token holds only its jwtID, while customer, product, edition, BOUND mode, CORES metering
     * and a single MAC allocation of 4 cores are passed straight to Grant. interval is given in
     * seconds, as the deadlines in isCheckinNeededFollowsItsDeadlines show.
     */
    private static Grant grant(String id, GrantType type, Integer interval, Instant expiresAt) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                new JWTClaimsSet.Builder().jwtID(id).build());
        jwt.sign(new RSASSASigner(untrustedKey));
        return new Grant(id, "acme", "engine", "production", GrantMode.BOUND, null, jwt.serialize(), expiresAt,
                type, MeteringType.CORES, null, Map.of("AA:BB:CC:DD:EE:01", new BoundAllocation(4)), interval);
    }

    private static Grant grant(String id) throws Exception {
        // The default grant is ONLINE, checks in daily (86400 seconds) and expires 30 days from
        // now.
        return grant(id, GrantType.ONLINE, 86400, Instant.now().plus(Duration.ofDays(30)));
    }

    private static void assertRefused(String reason, Executable call) {
        LicenseException e = assertThrows(LicenseException.class, call);
        assertEquals(LicenseException.ErrorCode.INVALID_SIGNATURE, e.getErrorCode());
        // The message is passed as the failure text, so a mismatch shows what the repository
        // actually said.
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }

    @Test
    void constructorChecksClassIntegrity() throws Exception {
        // Reads the compiled GrantLoader class from the classpath and hashes it with SHA-256, so
        // this entry matches and the constructor succeeds.
        byte[] classFile = GrantLoader.class.getResourceAsStream("GrantLoader.class").readAllBytes();
        String realHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(classFile));
        LicenseDataSource ds = new LicenseDataSource(url, TestDatabases.PG_USER, "");
        new GrantRepository(ds, keyStore, new SecurityConfig(Map.of(GrantLoader.class.getName(), realHash)));
        // An entry whose hash does not match the GrantRepository class file makes the constructor
        // throw.
        LicenseException e = assertThrows(LicenseException.class, () -> new GrantRepository(ds, keyStore,
                new SecurityConfig(Map.of(GrantRepository.class.getName(), "00".repeat(32)))));
        assertEquals(LicenseException.ErrorCode.INTEGRITY_CHECK_FAILED, e.getErrorCode());
    }

    @Test
    void storedGrantIsRefusedWithoutATrustedSignature() throws Exception {
        repo.store(grant("g1"));
        // Storing the same id a second time does not throw.
        repo.store(grant("g1"));
        assertRefused("verified", () -> repo.findById("g1"));
        // findAll drops a grant that fails verification instead of throwing, unlike findById.
        assertTrue(repo.findAll().isEmpty());
        // existsByType still reports the stored ONLINE grant, even though findById refuses it.
        assertTrue(repo.existsByType(GrantType.ONLINE));
        assertFalse(repo.existsByType(GrantType.OFFLINE));
        assertTrue(repo.deleteById("g1"));
        // The second delete finds no row and returns false, and findById then returns empty rather
        // than a refusal.
        assertFalse(repo.deleteById("g1"));
        assertTrue(repo.findById("g1").isEmpty());
    }

    @Test
    void editedJwtIsCaughtByItsHash() throws Exception {
        repo.store(grant("g1"));
        Jdbi.create(url, TestDatabases.PG_USER, "").useHandle(h ->
                h.execute("UPDATE grants SET raw_jwt = raw_jwt || 'x'"));
        // The refusal names the hash mismatch rather than the signature.
        assertRefused("hash mismatch", () -> repo.findById("g1"));
    }

    @Test
    void expiredCheckoutHidesEveryGrant() throws Exception {
        repo.store(grant("g1"));
        // Writes the checkout expiry key through the dialect's own upsert, as an ISO-8601 instant
        // one minute in the past.
        Jdbi.create(url, TestDatabases.PG_USER, "").useHandle(h -> h.createUpdate(SqlDialect.POSTGRESQL.upsertMetadata())
                .bind("key", GrantRepository.CHECKOUT_EXPIRES_KEY)
                .bind("value", Instant.now().minusSeconds(60).toString())
                .bind("updatedAt", Timestamp.from(Instant.now())).execute());
        // With the checkout expired, findById returns empty instead of throwing, and existsByType
        // turns false even though it was true for the same row in
        // storedGrantIsRefusedWithoutATrustedSignature.
        assertTrue(repo.findById("g1").isEmpty());
        assertTrue(repo.find().isEmpty());
        assertTrue(repo.findAll().isEmpty());
        assertFalse(repo.existsByType(GrantType.ONLINE));
    }

    @Test
    void findForMacStaysBehindTheLicenseCheck() throws Exception {
        Grant bound = grant("g1");
        // The allocation is keyed by the upper-case, colon-separated MAC, yet the lower-case,
        // dash-separated form finds it.
        assertEquals(4, bound.getAllocationForMac("aa-bb-cc-dd-ee-01").cores());
        repo.store(bound);
        // A matching MAC does not get past verification, so the unverified grant yields nothing.
        assertTrue(repo.findForMac(GrantType.ONLINE, List.of(new MacAddress("aa:bb:cc:dd:ee:01"))).isEmpty());
    }

    @Test
    void checkInBookkeeping() throws Exception {
        // Truncating to milliseconds lets the value come back from the database timestamp and
        // still compare equal.
        Instant when = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        assertTrue(repo.getLastCheckin("g1").isEmpty());
        repo.storeCheckInResult(grant("g1"), when);
        // storeCheckInResult came first, and this later store of the same id leaves the recorded
        // check-in time in place.
        repo.store(grant("g1"));
        assertEquals(when, repo.getLastCheckin("g1").orElseThrow());
        repo.updateLastCheckin("g1", when.plusSeconds(5));
        assertEquals(when.plusSeconds(5), repo.getLastCheckin("g1").orElseThrow());
        // Unlike storeCheckInResult, updateLastCheckin needs an existing grant row and throws for
        // an unknown id.
        assertThrows(LicenseNotFoundException.class, () -> repo.updateLastCheckin("nope", when));
    }

    @Test
    void isCheckinNeededFollowsItsDeadlines() throws Exception {
        Instant farExpiry = Instant.now().plus(Duration.ofDays(30));
        // Offline grants and grants without an interval never need a check-in, whatever their
        // expiry.
        assertFalse(repo.isCheckinNeeded(grant("off", GrantType.OFFLINE, 86400, farExpiry)));
        assertFalse(repo.isCheckinNeeded(grant("none", GrantType.ONLINE, null, farExpiry)));
        Grant daily = grant("daily");
        repo.store(daily);
        assertTrue(repo.isCheckinNeeded(daily), "never checked in");
        repo.updateLastCheckin("daily", Instant.now().plusSeconds(3600));
        // A last check-in dated in the future counts as needing a check-in, not as up to date.
        assertTrue(repo.isCheckinNeeded(daily), "check-in in the future");
        repo.updateLastCheckin("daily", Instant.now());
        assertFalse(repo.isCheckinNeeded(daily));
        // 80000 seconds into an 86400-second interval leaves 6400 seconds, which falls inside the
        // lead time.
        repo.updateLastCheckin("daily", Instant.now().minusSeconds(80000));
        assertTrue(repo.isCheckinNeeded(daily), "past the interval less its lead time");
        // 8000 seconds to expiry also falls inside the lead time, while a fresh check-in with a
        // full day left does not, so the lead time lies between 8000 and 86400 seconds.
        Grant expiring = grant("expiring", GrantType.ONLINE, 86400, Instant.now().plusSeconds(8000));
        repo.store(expiring);
        repo.updateLastCheckin("expiring", Instant.now());
        assertTrue(repo.isCheckinNeeded(expiring), "within the lead time of expiry");
    }

    @Test
    void checkinLockHasOneHolderAtATime() throws Exception {
        assertTrue(repo.tryClaimCheckin("g1", "a", 300));
        assertFalse(repo.tryClaimCheckin("g1", "b", 300));
        // The current holder can claim again, so a repeat claim by its holder succeeds.
        assertTrue(repo.tryClaimCheckin("g1", "a", 300), "the holder may claim again");
        // A release by a caller that is not the holder has no effect, so b still cannot claim.
        repo.releaseCheckinClaim("g1", "b");
        assertFalse(repo.tryClaimCheckin("g1", "b", 300));
        repo.releaseCheckinClaim("g1", "a");
        assertTrue(repo.tryClaimCheckin("g1", "b", 300));

        Instant renewed = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        // g2 was never claimed, so renewal times are kept per grant apart from the check-in claim.
        assertTrue(repo.getLastRenewedAt("g2").isEmpty());
        repo.recordRenewal("g2", renewed);
        assertEquals(renewed, repo.getLastRenewedAt("g2").orElseThrow());
    }

    @Test
    void auditCheckIsClaimedOncePerCooldown() throws Exception {
        assertEquals(AuditChainStatus.NOT_CHECKED, repo.getLastAuditCheckStatus("g1"));
        assertTrue(repo.tryClaimAuditCheck("g1", Duration.ofHours(1)));
        // A second claim within the one-hour cooldown is refused.
        assertFalse(repo.tryClaimAuditCheck("g1", Duration.ofHours(1)));
        // Claiming alone leaves the status NOT_CHECKED until a result is recorded.
        assertEquals(AuditChainStatus.NOT_CHECKED, repo.getLastAuditCheckStatus("g1"));
        repo.recordAuditCheckResult("g1", AuditChainStatus.BROKEN);
        assertEquals(AuditChainStatus.BROKEN, repo.getLastAuditCheckStatus("g1"));
    }

    @Test
    void storesAndRefusesOnH2(@TempDir Path dir) throws Exception {
        // H2 takes an empty user and password.
        GrantRepository h2 = new GrantRepository(new LicenseDataSource(TestDatabases.h2(dir), "", ""),
                keyStore, NO_HASHES);
        Instant when = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        h2.storeCheckInResult(grant("g1"), when);
        h2.store(grant("g1"));
        assertEquals(when, h2.getLastCheckin("g1").orElseThrow());
        assertRefused("verified", () -> h2.findById("g1"));
        // The three-argument form also matches the grant's CORES metering and its "production"
        // edition.
        assertTrue(h2.existsByType(GrantType.ONLINE, MeteringType.CORES, Edition.PRODUCTION));
        // Repeated calls return the same instance id.
        assertEquals(h2.getInstanceId(), h2.getInstanceId());
    }
}
