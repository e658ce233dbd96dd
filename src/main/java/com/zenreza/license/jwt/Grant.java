/*
 * Carries one grant's claims together with the raw JWT they came from, as GrantLoader builds them
 * after the signature check. All fields are final, and the two maps are kept as the constructor
 * receives them. Besides its getters, the class answers three questions: which allocation a MAC
 * address gets, whether the grant has expired, and whether it is renewed online.
 */
package com.zenreza.license.jwt;

import com.zenreza.license.hardware.MacAddress;

import java.time.Instant;
import java.util.Map;

/**
 * A license grant: the claims of one signed JWT, together with that JWT.
 */
public class Grant {

    private final String id;
    private final String tenant;
    private final String product;
    /**
     * Kept as the lower-case wire string, for example "production", not as the Edition enum.
     */
    private final String edition;
    private final GrantMode mode;
    private final String instanceBinding;
    private final String rawJwt;
    private final Instant expiresAt;
    private final GrantType type;
    private final MeteringType meteringType;
    /**
     * Null when the JWT has no quotas claim; GrantLoader casts each value to Number and keeps its
     * int value.
     */
    private final Map<String, Integer> quotas;
    /**
     * Keys are MAC addresses as written in the JWT, possibly upper case or dash-separated; lookups
     * go through getAllocationForMac, which normalises both sides.
     */
    private final Map<String, BoundAllocation> boundInstances;
    /**
     * Boxed; GrantLoader leaves it null when the JWT has no check_interval_seconds claim.
     */
    private final Integer checkIntervalSeconds;

    /**
     * @param edition        the edition's wire value ({@link Edition#toWireValue()})
     * @param quotas         quota name to amount, or null
     * @param boundInstances allocation by MAC address, or null
     */
    public Grant(String id, String tenant, String product, String edition, GrantMode mode,
                 String instanceBinding, String rawJwt, Instant expiresAt, GrantType type,
                 MeteringType meteringType, Map<String, Integer> quotas,
                 Map<String, BoundAllocation> boundInstances, Integer checkIntervalSeconds) {
        this.id = id;
        this.tenant = tenant;
        this.product = product;
        this.edition = edition;
        this.mode = mode;
        this.instanceBinding = instanceBinding;
        this.rawJwt = rawJwt;
        this.expiresAt = expiresAt;
        this.type = type;
        this.meteringType = meteringType;
        this.quotas = quotas;
        this.boundInstances = boundInstances;
        this.checkIntervalSeconds = checkIntervalSeconds;
    }

    public String getId() { return id; }
    public String getTenant() { return tenant; }
    public String getProduct() { return product; }
    public String getEdition() { return edition; }
    public GrantMode getMode() { return mode; }
    public String getInstanceBinding() { return instanceBinding; }
    public String getRawJwt() { return rawJwt; }
    public Instant getExpiresAt() { return expiresAt; }
    public GrantType getType() { return type; }
    public MeteringType getMeteringType() { return meteringType; }
    public Map<String, Integer> getQuotas() { return quotas; }
    public Map<String, BoundAllocation> getBoundInstances() { return boundInstances; }
    public Integer getCheckIntervalSeconds() { return checkIntervalSeconds; }

    /**
     * @return the allocation bound to {@code address}, compared in
     *         {@link MacAddress}'s normal form, or null when there is none
     */
    public BoundAllocation getAllocationForMac(String address) {
        // A grant that is not bound, or a null address, yields null rather than an exception.
        if (boundInstances == null || address == null) return null;
        // MacAddress trims, lowers and turns dashes into colons. For example, " AA-BB-CC-DD-EE-FF"
        // becomes "aa:bb:cc:dd:ee:ff".
        String wanted = new MacAddress(address).getAddress();
        // Each call scans all entries and normalises every key. If two keys normalise to the same
        // address, findFirst returns whichever the map yields first, and a HashMap's order is
        // unspecified.
        return boundInstances.entrySet().stream()
                .filter(e -> new MacAddress(e.getKey()).getAddress().equals(wanted))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

    public boolean isExpired() {
        // The comparison is strict: a grant whose expiry equals the current instant is not yet
        // expired.
        return expiresAt.isBefore(Instant.now());
    }

    public boolean isOnline() {
        // Only ONLINE counts; OFFLINE and a null type both give false.
        return type == GrantType.ONLINE;
    }
}
