package com.zenreza.license.audit;

/** Outcome of an audit-chain verification. */
public enum AuditChainStatus {
    NOT_CHECKED,
    VALID,
    BROKEN
}
