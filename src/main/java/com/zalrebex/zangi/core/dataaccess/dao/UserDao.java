/*
 * Stores registration credentials in the users table of the links database and maps rows to
 * RegistrationParams. Every method is synchronized on the DAO instance, so calls through one
 * instance run one at a time. Reads use the links read connection and writes use the links write
 * connection. Failures are logged and swallowed, so insert and update give no sign of success.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.registration.RegistrationParams;
import com.zalrebex.zangi.core.util.AppLogger;

public class UserDao {

    private static final String TAG = "u";

    private Context context;

    /**
     * fromCursor maps only user_id, user_password and is_generated_password; id and user_country
     * are selected but never read.
     */
    public final static String[] columns = { "id", "user_id", "user_password", "is_generated_password", "user_country"};

    public UserDao(Context context) {
        this.context = context;
    }

    /**
     * Returns the row whose user_id equals id (the first one if several match), or null when there
     * is no database, no match or an error.
     */
    public synchronized RegistrationParams findByUserId(String id) {
        Cursor cursor = null;
        RegistrationParams acc = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getLinksReadDb(context);
            if (db == null) {
                return null;
            }

            String where = "user_id=?";
            cursor = db.query("users", columns, where, new String[]{id}, null, null, null);

            if (cursor == null) {
                return null;
            }

            if (cursor.moveToFirst()) {
                acc  = fromCursor(cursor);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return acc;
    }

    private synchronized RegistrationParams fromCursor(Cursor cursor) {
        RegistrationParams reg = new RegistrationParams();

        final int userIdIx = cursor.getColumnIndex("user_id");
        final int userPasswordIx = cursor.getColumnIndex("user_password");
        final int isGeneratedPasswordIx = cursor.getColumnIndex("is_generated_password");

        reg.setUserId(cursor.getString(userIdIx));
        reg.setUserPassword(cursor.getString(userPasswordIx));
        reg.setGeneratedPassword(cursor.getInt(isGeneratedPasswordIx));

        return reg;
    }

    public synchronized void insert(RegistrationParams reg) {
        try {
            SQLiteDatabase db = DatabaseConnections.getLinksWriteDb(context);
            // No existence check is made here; changing an existing user goes through update,
            // which matches on user_id.
            db.insert("users", null, toContentValues(reg));

        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    public synchronized void update(RegistrationParams reg) {
        try {
            SQLiteDatabase db = DatabaseConnections.getLinksWriteDb(context);

            // Rewrites every mapped column, including user_country, for the rows whose user_id
            // equals reg.getUserId().
            db.update("users", toContentValues(reg), "user_id=?", new String[]{reg.getUserId()});

        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    private synchronized  ContentValues toContentValues(RegistrationParams reg) {
        ContentValues values = new ContentValues();
        values.put("user_id", reg.getUserId());
        values.put("user_password", reg.getUserPassword());
        values.put("is_generated_password", reg.getGeneratedPassword());
        // user_country is always written as an empty string, so an update also clears any stored
        // country.
        values.put("user_country", "");

        return values;
    }
}
