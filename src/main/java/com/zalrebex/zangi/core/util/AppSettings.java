package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.Engine;

/**
 * The app's settings switches (call sound, vibration, previews ...), kept in the database's
 * settings table (Engine.getStorageService), where the screens and services read them back:
 * written as "true"/"false" strings, read back as booleans.
 */
public final class AppSettings {
    private AppSettings() {
    }

    /**
     * Callers store booleans as "true"/"false" strings, the form getBoolean reads back as a
     * boolean.
     */
    public static void putString(String key, String value) {
        Engine.getInstance().getStorageService().setPreference(key, value);
    }

    /**
     * Reads through the same storage service that putString writes to.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return Engine.getInstance().getStorageService().getBooleanPreference(key, defaultValue);
    }
}
