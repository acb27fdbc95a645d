package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.Engine;

/**
 * The app's settings switches (call sound, vibration, previews ...), kept in the configuration
 * preferences (Engine.getServicesH): written as "true"/"false" strings, read back as booleans.
 */
public final class AppSettings {
    private AppSettings() {
    }

    public static void putString(String key, String value) {
        Engine.getInstance().getServicesH().putString(key, value, true);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = Engine.getInstance().getServicesH().getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
