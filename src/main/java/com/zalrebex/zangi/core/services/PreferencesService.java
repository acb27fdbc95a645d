package com.zalrebex.zangi.core.services;

/**
 * Key-value settings store. Each putter has an overload with an extra boolean flag.
 */
public interface PreferencesService extends BaseService {
    float getFloat(String key, float defValue);

    /**
     * The screen width in pixels less the given margin; unlike the other getters it reads no key.
     */
    int getScreenWidth(int margin);

    /**
     * Putters return a boolean outcome that callers can check. The last flag asks for the value to
     * be written at once; without it the value is written in the background.
     */
    boolean putFloat(String key, float value, boolean commit);

    boolean putInt(String key, int value);

    boolean putInt(String key, int value, boolean commit);

    boolean putLong(String key, long value);

    boolean putLong(String key, long value, boolean commit);

    boolean putString(String key, String value);

    boolean putString(String key, String value, boolean commit);

    boolean putBoolean(String key, boolean value);

    boolean putBoolean(String key, boolean value, boolean commit);

    /** The width of one sticker column in portrait: a quarter of the screen width. */
    int getRowWidth();

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    String getString(String key, String defValue);

    boolean getBoolean(String key, boolean defValue);

    /** The two ports the engine is started with. */
    int getFirstPort();

    int getSecondPort();

    /** Removes every stored value (on logout). */
    void clearAll();
}
