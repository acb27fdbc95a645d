/*
 * Keeps string settings as key/value rows in the "settings" table of the group database from
 * DatabaseConnections. Reads return the stored value or null. Inserts add a row, updates change
 * the value of the existing rows for a key, and deletes remove them. An update on a key with no
 * row changes nothing, so a key has to be inserted before it can be updated. The other methods log
 * and swallow errors, but updateSetting lets database exceptions reach the caller.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.util.AppLogger;

public class SettingsDao {
    private static final String TAG = "r";
    private Context context;

    public SettingsDao(Context context) {
        this.context = context;
    }

    public final String[] columns = {
            "key",
            "value"
    };

    /**
     * Returns null when the key is absent, the database is unavailable or the query fails. If
     * several rows share the key, the last one the cursor yields is returned. getColumnIndex finds
     * "value" because it is in the projection.
     */
    public String getSettingValue(String key) {
        String value = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String where = "key=?";
            if (db != null) {
                cursor = db.query("settings", columns, where, new String[]{key}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        value = cursor.getString(cursor.getColumnIndex("value"));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Unlike the other methods, this one has no try block, so an exception from getting the handle
     * or from update propagates to the caller. The key is bound as an argument.
     */
    public void updateSetting(String key, String value) {
        AppLogger.logInfo(TAG, "!!!!!update Setting key=" + key + " value" + value);
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("value", value);
            String where = "key=?";
            db.update("settings", values, where, new String[]{key});
        }
    }

    /**
     * Any exception from getting the handle or from insert is caught and logged, and the caller
     * gets no sign of whether the row was added.
     */
    public void insertSetting(String key, String value) {
        AppLogger.logInfo(TAG, "!!!!!Insert setting key=" + key + " value" + value);
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            db.insert("settings", null, values);
        } catch (Exception e) {
            AppLogger.logError(TAG, "!!!!!Can't insert settings");
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Removes every row with this key. An absent key or an unavailable database changes nothing.
     */
    public void deleteSetting(String key) {
        AppLogger.logInfo(TAG, "!!!!!dlete Setting key=" + key);
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                String where = "key = ?";
                db.delete("settings", where, new String[]{key});
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "SETTINGS + TABLE " + e.getMessage());
        }
    }
}
