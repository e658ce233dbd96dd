package com.zenreza.license;

/**
 * A license database could not be reached, read or written.
 */
public class LicenseDatabaseException extends LicenseException {

    public LicenseDatabaseException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
