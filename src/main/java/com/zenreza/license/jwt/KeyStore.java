package com.zenreza.license.jwt;

import java.security.PublicKey;
import java.util.Map;

/**
 * The grant issuer's public keys by JWT {@code kid}, handed in by the caller.
 * The library ships no key.
 */
public class KeyStore {

    private final Map<String, PublicKey> keys;

    public KeyStore(Map<String, PublicKey> keys) {
        this.keys = Map.copyOf(keys);
    }

    /** @return the key for {@code kid}, or null when none is trusted under it */
    public PublicKey getKey(String kid) {
        return kid != null ? keys.get(kid) : null;
    }
}
