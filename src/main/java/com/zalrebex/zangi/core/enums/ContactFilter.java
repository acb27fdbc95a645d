package com.zalrebex.zangi.core.enums;

/** Which contacts are listed: all, only those on the service, or only those not on it. */
public enum ContactFilter {
    ALL,
    /**
     * ALL is the union of ZANGI and NON_ZANGI.
     */
    ZANGI,
    NON_ZANGI
}
