package com.zenreza.license;

/**
 * Checked exception for every licensing failure; {@link #getErrorCode()}
 * tells what kind of failure it is.
 */
public class LicenseException extends Exception {

    /** What kind of licensing failure occurred. */
    public enum ErrorCode {
        CONFIGURATION_ERROR,
        INVALID_SIGNATURE,
        GRANT_EXPIRED,
        GRANT_NOT_FOUND,
        INTEGRITY_CHECK_FAILED,
        INTERNAL_ERROR
    }

    private final ErrorCode errorCode;

    public LicenseException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public LicenseException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
