package com.zenreza.license.security;

import java.util.Map;

/**
 * Expected SHA-256 hashes (hex) of class files, by fully qualified class
 * name, for {@link SecurityGuard#verifyClassIntegrity}.
 */
public class SecurityConfig {

    private final Map<String, String> expectedClassHashes;

    public SecurityConfig(Map<String, String> expectedClassHashes) {
        this.expectedClassHashes = Map.copyOf(expectedClassHashes);
    }

    /** @return the expected hash for {@code className}, or null when none is named */
    public String getExpectedClassHash(String className) {
        return expectedClassHashes.get(className);
    }
}
