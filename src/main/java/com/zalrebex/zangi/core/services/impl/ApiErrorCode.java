package com.zalrebex.zangi.core.services.impl;

/**
 * Error names the server puts in a failed reply's error message (mapped by constant name).
 */
public enum ApiErrorCode {
    /**
     * Matched by constant name, so renaming a constant breaks the match with the server's text.
     */
    INVALID_NETWORK,
    NETWORK_BLOCKED,
    SERVER_ERROR,
    UNKNOWN,
    NOT_JOINED,
    VALIDATION_ERROR,
    INVALID_USER,
    BILLING_SERVICE_ERROR
}
