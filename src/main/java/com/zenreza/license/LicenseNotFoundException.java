package com.zenreza.license;

/**
 * No stored grant matches the requested ID.
 */
public class LicenseNotFoundException extends LicenseException {

    public LicenseNotFoundException(String message) {
        super(ErrorCode.GRANT_NOT_FOUND, message);
    }
}
