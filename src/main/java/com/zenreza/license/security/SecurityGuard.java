package com.zenreza.license.security;

import com.zenreza.license.LicenseException;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Tamper detection: compares a class file with the hash its
 * {@link SecurityConfig} expects.
 */
public final class SecurityGuard {

    private SecurityGuard() {
    }

    /**
     * Hashes {@code type}'s class file, read through its own class loader,
     * when {@code config} names a hash for it. No hash named: nothing to compare.
     *
     * @throws LicenseException {@code INTEGRITY_CHECK_FAILED} when the hash
     *         differs or the class file can't be read
     */
    public static void verifyClassIntegrity(Class<?> type, SecurityConfig config) throws LicenseException {
        String expected = config.getExpectedClassHash(type.getName());
        if (expected == null) return;
        String file = type.getName().substring(type.getName().lastIndexOf('.') + 1) + ".class";
        try (InputStream in = type.getResourceAsStream(file)) {
            if (in == null) throw new IOException("class file not found: " + file);
            String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
            if (!actual.equalsIgnoreCase(expected)) {
                throw new LicenseException(LicenseException.ErrorCode.INTEGRITY_CHECK_FAILED,
                        "Class integrity check failed for " + type.getName());
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new LicenseException(LicenseException.ErrorCode.INTEGRITY_CHECK_FAILED,
                    "Class integrity of " + type.getName() + " could not be checked: " + e.getMessage(), e);
        }
    }
}
