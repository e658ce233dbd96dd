package com.zenreza.license.audit;

import com.zenreza.license.db.SqlDialect;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

/**
 * The host's hash-chained audit log. Each instance keeps its own chain in
 * {@code audit_log}: sequence numbers count up from 1, and every row holds
 * the previous row's hash and a SHA-256 hash over its own fields, so an
 * edited or removed row breaks the chain.
 */
public class AuditLog {

    private final AuditRepository repository;
    private final String instanceId;
    private final String macAddress;

    /** Audit log on the database at {@code jdbcUrl}, for this host's instance and MAC. */
    public AuditLog(String jdbcUrl, String username, String password, String instanceId, String macAddress) {
        this(new AuditRepository(jdbcUrl, username, password), instanceId, macAddress);
    }

    /** Audit log on a caller-managed {@link DataSource}; a null dialect means PostgreSQL. */
    public AuditLog(DataSource dataSource, SqlDialect dialect, String instanceId, String macAddress) {
        this(new AuditRepository(dataSource, dialect), instanceId, macAddress);
    }

    private AuditLog(AuditRepository repository, String instanceId, String macAddress) {
        this.repository = repository;
        this.instanceId = instanceId;
        this.macAddress = macAddress;
    }

    /**
     * Stamps the chain fields of each event, continuing this instance's
     * chain, and stores the events in one transaction. When another writer
     * took the next sequence number first, the events are stamped again
     * after its rows.
     */
    public void append(List<AuditEvent> events) throws SQLException {
        if (events.isEmpty()) return;
        while (true) {
            var state = repository.loadChainState(instanceId);
            long sequence = state.map(AuditRepository.ChainState::sequenceNum).orElse(0L);
            String previous = state.map(AuditRepository.ChainState::lastHash).orElse(null);
            for (AuditEvent e : events) {
                e.setInstanceId(instanceId);
                e.setMacAddress(macAddress);
                e.setSequenceNum(++sequence);
                e.setPreviousHash(previous);
                // Cut to milliseconds so the stored value reads back equal on every database.
                e.setCreatedAt(Instant.now().truncatedTo(ChronoUnit.MILLIS));
                previous = hashOf(new AuditRepository.ChainRow(instanceId, macAddress,
                        e.getGrantType() != null ? e.getGrantType().name() : null, e.getSequenceNum(),
                        e.getGrantId(), e.getEventType().name(), e.getResourceType(), e.getResourceAmount(),
                        e.getUser(), e.getDetail(), e.getJobName(), e.getJobId(), e.getStepName(),
                        e.getPreviousHash(), null, e.getCreatedAt()));
                e.setHash(previous);
            }
            try {
                repository.batchInsert(events);
                return;
            } catch (SQLException e) {
                if (!"23505".equals(e.getSQLState())) throw e;
            }
        }
    }

    /**
     * Checks every instance's chain.
     *
     * @return {@link AuditChainStatus#VALID}, or {@link AuditChainStatus#BROKEN}
     *         at the first row whose sequence, previous hash or hash doesn't hold
     */
    public AuditChainStatus verify() throws SQLException {
        for (String id : repository.listInstanceIds()) {
            ChainCheck check = new ChainCheck();
            repository.streamChain(id, check);
            if (!check.intact) return AuditChainStatus.BROKEN;
        }
        return AuditChainStatus.VALID;
    }

    /** Number of {@code type} events recorded for the grant. */
    public long count(String grantId, AuditEventType type) throws SQLException {
        return repository.countByGrantAndType(grantId, type);
    }

    /** Walks one chain in order and stops at its first broken link. */
    private static final class ChainCheck implements AuditRepository.ChainRowConsumer {
        private long nextSequence = 1;
        private String previousHash;
        private boolean intact = true;

        @Override
        public boolean accept(AuditRepository.ChainRow row) {
            intact = row.sequenceNum() == nextSequence++
                    && Objects.equals(row.previousHash(), previousHash)
                    && hashOf(row).equals(row.hash());
            previousHash = row.hash();
            return intact;
        }
    }

    /** SHA-256 hex over every field of {@code row} but its hash, each length-prefixed. */
    private static String hashOf(AuditRepository.ChainRow r) {
        StringBuilder sb = new StringBuilder();
        for (Object field : new Object[]{r.instanceId(), r.macAddress(), r.grantType(), r.sequenceNum(),
                r.grantId(), r.eventType(), r.resourceType(), r.resourceAmount(), r.user(), r.detail(),
                r.jobName(), r.jobId(), r.stepName(), r.previousHash(), r.createdAt().toEpochMilli()}) {
            String s = field != null ? field.toString() : null;
            sb.append(s != null ? s.length() + ":" + s : "-").append('|');
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
