package com.zalrebex.zangi.core.services;

/**
 * Key-value settings store. Each setter has an overload with an extra boolean flag.
 */
public interface PreferencesService extends BaseService {
    float getFloat(String key, float defValue);

    /**
     * Takes an int key, unlike the String-keyed getters.
     */
    int getIntOrZero(int key);

    boolean isReady();

    /**
     * Setters return a boolean outcome that callers can check.
     */
    boolean setFloat(String key, float value, boolean value2);

    boolean setInt(String key, int value);

    boolean setInt(String key, int value, boolean value2);

    boolean setLong(String key, long value);

    boolean setLong(String key, long value, boolean value2);

    boolean setString(String key, String value);

    boolean setString(String key, String value, boolean value2);

    boolean setBoolean(String key, boolean value);

    boolean setBoolean(String key, boolean value, boolean value2);

    int getSize();

    int getInt(int value);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    String getString(String key, String defValue);

    boolean getBoolean(String key, boolean defValue);

    int getMode();

    int getStatus();

    int getType();

    int getSpan();

    int getIndex();

    // The names callers use; the last flag of the setters asks for the value to be written at once.
    boolean putBoolean(String key, boolean value, boolean commit);

    boolean putString(String key, String value, boolean commit);

    String getPreference(String key, String defValue);
}
