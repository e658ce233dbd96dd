package com.zenreza.license.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.zenreza.license.LicenseException;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parses a grant JWT and verifies its RS256 signature against the key its
 * {@code kid} names in the {@link KeyStore}.
 */
public class GrantLoader {

    private final KeyStore keyStore;

    public GrantLoader(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * @param rawJwt      the compact serialised JWT
     * @param checkExpiry when true, an expired grant is refused
     * @return the verified grant
     * @throws LicenseException {@code INVALID_SIGNATURE} when the JWT can't be
     *         parsed, its {@code kid} is unknown or its signature doesn't hold;
     *         {@code GRANT_EXPIRED} for an expired grant under {@code checkExpiry}
     */
    public Grant load(String rawJwt, boolean checkExpiry) throws LicenseException {
        Grant grant;
        try {
            SignedJWT jwt = SignedJWT.parse(rawJwt);
            PublicKey key = keyStore.getKey(jwt.getHeader().getKeyID());
            if (!JWSAlgorithm.RS256.equals(jwt.getHeader().getAlgorithm())
                    || !(key instanceof RSAPublicKey rsaKey)
                    || !jwt.verify(new RSASSAVerifier(rsaKey))) {
                throw invalid("Grant signature could not be verified", null);
            }
            grant = toGrant(rawJwt, jwt.getJWTClaimsSet());
        } catch (ParseException | JOSEException | RuntimeException e) {
            throw invalid("Grant JWT could not be read: " + e.getMessage(), e);
        }
        if (checkExpiry && grant.isExpired()) {
            throw new LicenseException(LicenseException.ErrorCode.GRANT_EXPIRED,
                    "Grant " + grant.getId() + " expired at " + grant.getExpiresAt());
        }
        return grant;
    }

    private static Grant toGrant(String rawJwt, JWTClaimsSet c) throws ParseException {
        Map<String, Integer> quotas = null;
        if (c.getJSONObjectClaim("quotas") != null) {
            quotas = new HashMap<>();
            for (var e : c.getJSONObjectClaim("quotas").entrySet()) {
                quotas.put(e.getKey(), ((Number) e.getValue()).intValue());
            }
        }
        Map<String, BoundAllocation> bound = null;
        if (c.getJSONObjectClaim("bound_instances") != null) {
            bound = new HashMap<>();
            for (var e : c.getJSONObjectClaim("bound_instances").entrySet()) {
                Number cores = (Number) ((Map<?, ?>) e.getValue()).get("cores");
                bound.put(e.getKey(), new BoundAllocation(cores.intValue()));
            }
        }
        return new Grant(c.getJWTID(), c.getStringClaim("tenant"), c.getStringClaim("product"),
                Edition.valueOf(c.getStringClaim("edition").toUpperCase(Locale.ROOT)).toWireValue(),
                GrantMode.valueOf(c.getStringClaim("mode")), c.getStringClaim("instance_binding"),
                rawJwt, c.getExpirationTime().toInstant(), GrantType.valueOf(c.getStringClaim("type")),
                MeteringType.valueOf(c.getStringClaim("metering_type")), quotas, bound,
                c.getIntegerClaim("check_interval_seconds"));
    }

    private static LicenseException invalid(String message, Throwable cause) {
        return new LicenseException(LicenseException.ErrorCode.INVALID_SIGNATURE, message, cause);
    }
}
