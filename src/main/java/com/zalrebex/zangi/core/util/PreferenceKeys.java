package com.zalrebex.zangi.core.util;

/** Keys of settings stored by the push registration and the sign-in, and the password used before one is stored. */
public final class PreferenceKeys {
    /**
     * Stored values are found only by these exact strings; a changed key starts out empty.
     */
    public static final String GCM_REG_ID = "GCM_REG_ID.com.beint.zangi.core.c.b";
    public static final String GCM_APP_VERSION = "GCM_APP_VERSION.com.beint.zangi.core.c.b";
    public static final String GCM_OS_VERSION = "GCM_OS_VERSION.com.beint.zangi.core.c.b";
    public static final String GCM_EXPIRATION_TIME = "GCM_EXPIRATION_TIME.com.beint.zangi.core.c.b";
    /** The token the push registration stores (under GCM_REG_ID), as the sign-out reads it to unregister. */
    public static final String PUSH_TOKEN = GCM_REG_ID;
    public static final String FIREBASE_RUNTIME_TOKEN = "FIREBASE_RUNTIME_TOKEN.com.beint.zangi.core.c.b";
    /** No password stored yet: the account signs in with an empty one. */
    public static final String DEFAULT_PASSWORD = "";

    private PreferenceKeys() {
    }
}
