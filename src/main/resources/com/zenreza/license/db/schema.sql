-- License database schema. Runs unchanged on PostgreSQL and H2.
-- Times are stored with their zone, so hosts in different time zones read the same instants.

CREATE TABLE IF NOT EXISTS metadata (
    metadata_key   VARCHAR(255) PRIMARY KEY,
    metadata_value VARCHAR(4000),
    updated_at     TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS grants (
    id               VARCHAR(255) PRIMARY KEY,
    tenant           VARCHAR(255),
    product          VARCHAR(255),
    edition          VARCHAR(64),
    mode             VARCHAR(32),
    instance_binding VARCHAR(255),
    licensed_cores   INTEGER,
    bound_macs       VARCHAR(4000),
    raw_jwt          VARCHAR(65535) NOT NULL,
    jwt_hash         VARCHAR(64),
    expires_at       TIMESTAMP WITH TIME ZONE NOT NULL,
    type             VARCHAR(32) NOT NULL,
    metering_type    VARCHAR(32),
    imported_at      TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL,
    last_checkin     TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS checkin_locks (
    grant_id                VARCHAR(255) PRIMARY KEY,
    holder                  VARCHAR(255),
    claimed_until           TIMESTAMP WITH TIME ZONE,
    last_renewed_at         TIMESTAMP WITH TIME ZONE,
    last_audit_check_at     TIMESTAMP WITH TIME ZONE,
    last_audit_check_status VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS audit_log (
    id              VARCHAR(36) PRIMARY KEY,
    instance_id     VARCHAR(255) NOT NULL,
    mac_address     VARCHAR(64),
    grant_type      VARCHAR(32),
    sequence_num    BIGINT NOT NULL,
    grant_id        VARCHAR(255),
    event_type      VARCHAR(64) NOT NULL,
    resource_type   VARCHAR(64),
    resource_amount BIGINT,
    user_id         VARCHAR(255),
    detail          VARCHAR(4000),
    job_name        VARCHAR(255),
    job_id          VARCHAR(255),
    step_name       VARCHAR(255),
    region_name     VARCHAR(255),
    transaction_id  VARCHAR(255),
    previous_hash   VARCHAR(64),
    hash            VARCHAR(64) NOT NULL,
    created_at      TIMESTAMP WITH TIME ZONE NOT NULL,
    UNIQUE (instance_id, sequence_num)
);

CREATE TABLE IF NOT EXISTS allocations (
    id              VARCHAR(36) PRIMARY KEY,
    grant_id        VARCHAR(255) NOT NULL,
    instance_id     VARCHAR(255) NOT NULL,
    resource_type   VARCHAR(64) NOT NULL,
    resource_amount INTEGER NOT NULL,
    first_seen      TIMESTAMP WITH TIME ZONE NOT NULL,
    last_seen       TIMESTAMP WITH TIME ZONE NOT NULL,
    lease_expires   TIMESTAMP WITH TIME ZONE NOT NULL,
    mac_address     VARCHAR(64),
    process_id      BIGINT,
    user_id         VARCHAR(255),
    UNIQUE (grant_id, instance_id, resource_type)
);

CREATE TABLE IF NOT EXISTS pool_locks (
    grant_id      VARCHAR(255) NOT NULL,
    resource_type VARCHAR(64) NOT NULL,
    PRIMARY KEY (grant_id, resource_type)
);

CREATE TABLE IF NOT EXISTS pool_usage (
    grant_id      VARCHAR(255) NOT NULL,
    resource_type VARCHAR(64) NOT NULL,
    group_key     VARCHAR(255) NOT NULL,
    cores         INTEGER NOT NULL,
    PRIMARY KEY (grant_id, resource_type, group_key)
);
