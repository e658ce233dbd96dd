package com.zenreza.license.audit;

import com.zenreza.license.db.SqlDialect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.JdbiException;
import org.jdbi.v3.core.result.ResultIterator;
import org.jdbi.v3.core.statement.PreparedBatch;

/**
 * JDBI-based access to the {@code audit_log} table: chain state lookups,
 * streaming of an instance's chain, counts and batched event writes.
 *
 * <p>JDBI errors are unwrapped to {@link SQLException} so callers keep a
 * {@code throws SQLException} contract.
 */
class AuditRepository {

    private final Jdbi jdbi;
    private final SqlDialect dialect;

    /**
     * JDBI against the given database; the dialect is read straight off the
     * {@code jdbcUrl}. Null credentials become empty strings.
     */
    AuditRepository(String jdbcUrl, String username, String password) {
        this.jdbi = Jdbi.create(jdbcUrl, username != null ? username : "", password != null ? password : "");
        this.dialect = SqlDialect.detect(jdbcUrl);
    }

    /**
     * Repository for a caller-managed {@link DataSource}. {@code dialect} is
     * passed in since no {@code jdbcUrl} is available here; null means
     * PostgreSQL.
     */
    AuditRepository(DataSource dataSource, SqlDialect dialect) {
        this.jdbi = Jdbi.create(dataSource);
        // A null dialect here means PostgreSQL, the same as the single-argument constructor.
        this.dialect = (dialect != null) ? dialect : SqlDialect.POSTGRESQL;
    }

    /** Defaults to PostgreSQL. */
    AuditRepository(DataSource dataSource) {
        this(dataSource, SqlDialect.POSTGRESQL);
    }

    // ── Chain state (append path) ──────────────────────────────

    /**
     * Latest hash and sequence number for an instance, used to chain the
     * next event.
     */
    record ChainState(long sequenceNum, String lastHash) {}

    Optional<ChainState> loadChainState(String instanceId) throws SQLException {
        try {
            return jdbi.withHandle(h -> {
                // Single-row limit in the dialect's syntax.
                String sql = dialect.appendLimit1(
                    "SELECT sequence_num, hash FROM audit_log"
                  + " WHERE instance_id = :instanceId ORDER BY sequence_num DESC");
                // Descending order plus the one-row limit picks the highest sequence_num. An
                // instance with no rows gives an empty Optional.
                return h.createQuery(sql)
                    .bind("instanceId", instanceId)
                    .map((rs, ctx) -> new ChainState(rs.getLong(1), rs.getString(2)))
                    .findFirst();
            });
        } catch (JdbiException e) {
            throw unwrapSql(e);
        }
    }

    // ── Verification / snapshot streaming ──────────────────────

    /**
     * Instance ids present in the log, ordered.
     */
    List<String> listInstanceIds() throws SQLException {
        try {
            // DISTINCT with ORDER BY gives each instance id once, in ascending order. An empty
            // table gives an empty list.
            return jdbi.withHandle(h ->
                h.createQuery("SELECT DISTINCT instance_id FROM audit_log"
                            + " ORDER BY instance_id")
                    .mapTo(String.class)
                    .list());
        } catch (JdbiException e) {
            throw unwrapSql(e);
        }
    }

    /**
     * One {@code audit_log} row as read by {@link #streamChain}, in column
     * order.
     */
    record ChainRow(String instanceId, String macAddress, String grantType, long sequenceNum,
                    String grantId, String eventType, String resourceType, Long resourceAmount,
                    String user, String detail, String jobName, String jobId, String stepName,
                    String previousHash, String hash, Instant createdAt) {}

    /**
     * Callback invoked for each row streamed by {@link #streamChain}. Return
     * {@code false} to abort the stream early, {@code true} to keep going.
     */
    @FunctionalInterface
    interface ChainRowConsumer {
        boolean accept(ChainRow row);
    }

    /**
     * Streams one instance's events in ascending chain order, one row at a
     * time, without buffering the whole result set.
     *
     * <p>Runs inside a transaction via {@code useTransaction} and sets a
     * {@linkplain #CHAIN_STREAM_FETCH_SIZE cursor fetch size} so the driver
     * pages through the result. The {@link ResultIterator} is closed by the
     * {@code try}-with-resources block. The caller's {@code consumer} decides
     * per row whether to continue.
     */
    void streamChain(String instanceId, ChainRowConsumer consumer) throws SQLException {
        String sql =
            "SELECT instance_id, mac_address, grant_type, sequence_num, grant_id, event_type,\n"
          + "       resource_type, resource_amount, user_id, detail, job_name, job_id, step_name,\n"
          + "       previous_hash, hash, created_at\n"
          + "FROM audit_log WHERE instance_id = :instanceId ORDER BY sequence_num ASC\n";
        try {
            // The transaction is what makes the fetch size effective on PostgreSQL: its driver
            // only pages with a cursor when autocommit is off. Otherwise it loads the whole result
            // set into memory.
            jdbi.useTransaction(h -> {
                try (ResultIterator<ChainRow> it = h.createQuery(sql)
                        .setFetchSize(CHAIN_STREAM_FETCH_SIZE)
                        .bind("instanceId", instanceId)
                        .map((rs, ctx) -> mapChainRow(rs))
                        .iterator()) {
                    // Stops at the first false from the consumer. Unread rows are discarded when
                    // the iterator closes, and the transaction still completes normally.
                    while (it.hasNext() && consumer.accept(it.next())) {
                        // consumer returned true — keep iterating
                    }
                }
            });
        } catch (JdbiException e) {
            throw unwrapSql(e);
        }
    }

    /** Cursor fetch size for {@link #streamChain}. */
    private static final int CHAIN_STREAM_FETCH_SIZE = 500;

    private static ChainRow mapChainRow(ResultSet rs) throws SQLException {
        return new ChainRow(
            rs.getString("instance_id"),
            rs.getString("mac_address"),
            rs.getString("grant_type"),
            rs.getLong("sequence_num"),
            rs.getString("grant_id"),
            rs.getString("event_type"),
            rs.getString("resource_type"),
            rs.getObject("resource_amount") != null ? Long.valueOf(rs.getLong("resource_amount")) : null,
            rs.getString("user_id"),
            rs.getString("detail"),
            rs.getString("job_name"),
            rs.getString("job_id"),
            rs.getString("step_name"),
            rs.getString("previous_hash"),
            rs.getString("hash"),
            rs.getTimestamp("created_at").toInstant());
    }

    /** Count of {@code eventType} events for a grant. */
    long countByGrantAndType(String grantId, AuditEventType eventType) throws SQLException {
        try {
            return jdbi.withHandle(h ->
                h.createQuery("SELECT COUNT(*) FROM audit_log"
                            + " WHERE grant_id = :grantId AND event_type = :eventType")
                    .bind("grantId", grantId)
                    .bind("eventType", eventType.name())
                    .mapTo(Long.class)
                    .one());
        } catch (JdbiException e) {
            throw unwrapSql(e);
        }
    }

    // ── Event writes ───────────────────────────────────────────

    /**
     * Appends a batch of events, each with its chain state ({@code hash},
     * {@code previousHash}, {@code createdAt}) already assigned. Stores the
     * caller-supplied {@code createdAt}, not the database clock. The whole
     * batch runs in one transaction.
     */
    void batchInsert(List<AuditEvent> events) throws SQLException {
        // An empty list returns before any connection or transaction is opened.
        if (events.isEmpty()) {
            return;
        }
        try {
            jdbi.useTransaction(h -> {
                PreparedBatch batch = h.prepareBatch(
                      "INSERT INTO audit_log (\n"
                    + "    id, instance_id, mac_address, grant_type,\n"
                    + "    sequence_num, grant_id,\n"
                    + "    event_type,\n"
                    + "    resource_type, resource_amount, user_id, detail,\n"
                    + "    job_name, job_id, step_name,\n"
                    + "    region_name, transaction_id,\n"
                    + "    previous_hash, hash, created_at\n"
                    + ") VALUES (\n"
                    + "    :id, :instanceId, :macAddress, :grantType,\n"
                    + "    :sequenceNum, :grantId,\n"
                    + "    :eventType,\n"
                    + "    :resourceType, :resourceAmount, :userId, :detail,\n"
                    + "    :jobName, :jobId, :stepName,\n"
                    + "    :regionName, :transactionId,\n"
                    + "    :previousHash, :hash, :createdAt\n"
                    + ")\n");
                for (AuditEvent e : events) {
                    // Row ids are generated here, not taken from the event, so inserting the same
                    // event twice produces two rows.
                    batch.bind("id",              UUID.randomUUID().toString())
                         .bind("instanceId",      e.getInstanceId())
                         .bind("macAddress",      e.getMacAddress())
                         .bind("grantType",       e.getGrantType() != null ? e.getGrantType().name() : null)
                         .bind("sequenceNum",     e.getSequenceNum())
                         .bind("grantId",         e.getGrantId())
                         .bind("eventType",       e.getEventType().name())
                         .bind("resourceType",    e.getResourceType())
                         .bind("resourceAmount",  e.getResourceAmount())
                         .bind("userId",          e.getUser())
                         .bind("detail",          e.getDetail())
                         .bind("jobName",         e.getJobName())
                         .bind("jobId",           e.getJobId())
                         .bind("stepName",        e.getStepName())
                         .bind("regionName",      e.getRegionName())
                         .bind("transactionId",   e.getTransactionId())
                         .bind("previousHash",    e.getPreviousHash())
                         .bind("hash",            e.getHash())
                         .bind("createdAt",       Timestamp.from(e.getCreatedAt()))
                         .add();
                }
                // One execute for all rows. A failing row rolls back the whole batch, so none of
                // the events are stored.
                batch.execute();
            });
        } catch (JdbiException e) {
            throw unwrapSql(e);
        }
    }

    /**
     * Returns the {@link SQLException} wrapped in a {@link JdbiException}, or
     * wraps a non-SQL JDBI error in a new {@code SQLException}.
     */
    private static SQLException unwrapSql(JdbiException e) {
        Throwable cause = e.getCause();
        // The underlying SQLException is returned as-is, keeping its SQLState and vendor code.
        // Other JDBI errors keep the JdbiException as the cause.
        return (cause instanceof SQLException sq) ? sq : new SQLException(e.getMessage(), e);
    }
}
