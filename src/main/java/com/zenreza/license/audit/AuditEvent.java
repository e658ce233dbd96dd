/*
 * Holds one audit-log row as a mutable bean with two kinds of setters. Public setters cover what a
 * caller describes: grant, event type, resource, user, job, step, region and transaction.
 * Package-private setters cover the chain fields, which code in the audit package such as
 * AuditLog.append fills while numbering and hashing the row. Getters expose every field so the row
 * can be hashed and stored.
 */
package com.zenreza.license.audit;

import com.zenreza.license.jwt.GrantType;

import java.time.Instant;

/**
 * One audit-log event. The caller sets the event's own fields;
 * {@link AuditLog#append} sets the chain fields (instance, MAC, sequence,
 * previous hash, hash, creation time).
 */
public class AuditEvent {

    private String instanceId;
    private String macAddress;
    /**
     * May stay null; append then hashes a null grant type, which is written as "-".
     */
    private GrantType grantType;
    /**
     * Stays 0 until append numbers the row; each instance's chain counts from 1, and verify
     * expects exactly 1, 2, 3 and so on.
     */
    private long sequenceNum;
    private String grantId;
    /**
     * Must be set before append, which hashes its name().
     */
    private AuditEventType eventType;
    private String resourceType;
    /**
     * Boxed so that "no amount" is null. The hash writes null as "-" and 0 as "1:0", so the two
     * never hash alike.
     */
    private Long resourceAmount;
    private String user;
    private String detail;
    private String jobName;
    private String jobId;
    private String stepName;
    private String regionName;
    private String transactionId;
    /**
     * Null for an instance's first row, and verify also expects null there; each later row carries
     * the hash of the row before it.
     */
    private String previousHash;
    /**
     * SHA-256 as lower-case hex, 64 characters, over the row's fields except this one.
     */
    private String hash;
    /**
     * append cuts this to milliseconds, and the hash uses the epoch-millisecond value, so a stored
     * value that reads back equal hashes the same.
     */
    private Instant createdAt;

    public String getInstanceId() { return instanceId; }
    public String getMacAddress() { return macAddress; }
    public GrantType getGrantType() { return grantType; }
    public long getSequenceNum() { return sequenceNum; }
    public String getGrantId() { return grantId; }
    public AuditEventType getEventType() { return eventType; }
    public String getResourceType() { return resourceType; }
    public Long getResourceAmount() { return resourceAmount; }
    public String getUser() { return user; }
    public String getDetail() { return detail; }
    public String getJobName() { return jobName; }
    public String getJobId() { return jobId; }
    public String getStepName() { return stepName; }
    public String getRegionName() { return regionName; }
    public String getTransactionId() { return transactionId; }
    public String getPreviousHash() { return previousHash; }
    public String getHash() { return hash; }
    public Instant getCreatedAt() { return createdAt; }

    public void setGrantType(GrantType grantType) { this.grantType = grantType; }
    public void setGrantId(String grantId) { this.grantId = grantId; }
    public void setEventType(AuditEventType eventType) { this.eventType = eventType; }
    public void setResourceType(String resourceType) { this.resourceType = resourceType; }
    public void setResourceAmount(Long resourceAmount) { this.resourceAmount = resourceAmount; }
    public void setUser(String user) { this.user = user; }
    public void setDetail(String detail) { this.detail = detail; }
    public void setJobName(String jobName) { this.jobName = jobName; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    public void setStepName(String stepName) { this.stepName = stepName; }
    public void setRegionName(String regionName) { this.regionName = regionName; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }

    /**
     * Package-private, so callers outside the audit package cannot forge chain fields; append
     * overwrites them on every attempt, including a retry after a sequence clash.
     */
    void setInstanceId(String instanceId) { this.instanceId = instanceId; }
    void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    void setSequenceNum(long sequenceNum) { this.sequenceNum = sequenceNum; }
    void setPreviousHash(String previousHash) { this.previousHash = previousHash; }
    void setHash(String hash) { this.hash = hash; }
    void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
}
