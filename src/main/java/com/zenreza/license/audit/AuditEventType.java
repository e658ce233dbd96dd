package com.zenreza.license.audit;

/** The events the library's jobs report to the audit log. */
public enum AuditEventType {
    ALLOCATED,
    RENEWED,
    ALLOCATED_OVER_QUOTA,
    QUOTA_EXCEEDED,
    EXPIRED,
    RELEASED,
    CHECKIN
}
