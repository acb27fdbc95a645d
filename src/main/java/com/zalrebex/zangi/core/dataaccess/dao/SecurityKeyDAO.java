/*
 * Stores one security key record per key id in the security_key table of the group database: a
 * length, a public key blob and a record data blob. Reads, the upsert and delete on one instance
 * each do their database work while holding syncObj. setSecurityKey first reads the current row to
 * choose between inserting a new row and updating the three data columns. getSecurityKey and the
 * write path let exceptions reach the caller; only deleteSecurityKey catches and logs them.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.endtoend.SecurityKey;
import com.zalrebex.zangi.core.util.AppLogger;

public class SecurityKeyDAO {
    private final String TAG = SecurityKeyDAO.class.getSimpleName();

    private Context context;

    public SecurityKeyDAO(Context context) {
        this.context = context;
    }

    /**
     * This is the query projection; get resolves columns by name, so the order here is not relied
     * on.
     */
    public final String[] columns = {
            "security_key_id",
            "security_key_rec_data_length",
            "security_key_o_key_public",
            "security_key_record_data"
    };

    /**
     * Each instance has its own lock, so separate DAO instances do not serialise against each
     * other.
     */
    private final Object syncObj = new Object();

    /**
     * Returns null when the database is missing, the cursor is null or no row matches; otherwise
     * it returns the first matching row. String.valueOf turns a null userName into the text
     * "null", which is then looked up as a key.
     */
    public SecurityKey getSecurityKey(String userName) {
        synchronized (syncObj) {
            AppLogger.logDebug(TAG, "getSecurityKey TREAD = "+Thread.currentThread().getName());
            SecurityKey securityKey = null;
            Cursor cursor = null;

            try {
                SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
                if (db == null) {
                    return null;
                }
                String whereClause = "(security_key_id = ?)";
                cursor = db.query("security_key", columns, whereClause, new String[]{String.valueOf(userName)}, null, null, null);
                if (cursor == null) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    securityKey = get(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return securityKey;
        }
    }

    /**
     * The lookup by key id takes and releases syncObj itself before this block runs. If no row
     * exists the key is inserted; otherwise its length and blobs are updated. securityKey must not
     * be null.
     */
    public void setSecurityKey(SecurityKey securityKey) {
        SecurityKey securityKeyDB = getSecurityKey(securityKey.getKeyID());
        synchronized (syncObj) {
            if (securityKeyDB == null) {
                insert(securityKey);
            } else {
                update(securityKey);
            }
        }
    }

    private void insert(SecurityKey securityKey) {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        ContentValues values = constructValues(securityKey);
        db.insert("security_key", null, values);
    }

    private ContentValues constructValues(SecurityKey securityKey) {
        ContentValues values = new ContentValues();
        values.put("security_key_id", securityKey.getKeyID());
        values.put("security_key_rec_data_length", securityKey.getKeyLength());
        values.put("security_key_o_key_public", securityKey.getOKeyPublic());
        values.put("security_key_record_data", securityKey.getRecData());
        return values;
    }

    private SecurityKey get(Cursor cursor) {
        // The object starts with all constructor arguments null, and every field is then set from
        // the cursor row.
        SecurityKey securityKey = new SecurityKey(null, null, null, null);
        int securityKeyUserName = cursor.getColumnIndex("security_key_id");
        int securityKeyRegDataLength = cursor.getColumnIndex("security_key_rec_data_length");
        int securityKeyOKeyPublic = cursor.getColumnIndex("security_key_o_key_public");
        int securityKeyRecordData = cursor.getColumnIndex("security_key_record_data");
        securityKey.setKeyID(cursor.getString(securityKeyUserName));
        securityKey.setKeyLength(cursor.getInt(securityKeyRegDataLength));
        securityKey.setOKeyPublic(cursor.getBlob(securityKeyOKeyPublic));
        securityKey.setRecData(cursor.getBlob(securityKeyRecordData));
        return securityKey;
    }

    /**
     * The key id itself is not rewritten; it is only used, bound as a parameter, to find the row.
     */
    private void update(SecurityKey securityKey) {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        ContentValues values = new ContentValues();
        values.put("security_key_rec_data_length", securityKey.getKeyLength());
        values.put("security_key_o_key_public", securityKey.getOKeyPublic());
        values.put("security_key_record_data", securityKey.getRecData());
        db.update("security_key", values, "security_key_id=?", new String[]{String.valueOf(securityKey.getKeyID())});
    }

    /**
     * A null or empty jid is ignored; exceptions from the delete are logged, not thrown.
     */
    public void deleteSecurityKey(String jid) {
        synchronized (syncObj) {
            if (jid == null || jid.equals("")) {
                return;
            }
            try {
                SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
                if (db != null) {
                    String whereClause = "security_key_id = ?";
                    db.delete("security_key", whereClause, new String[]{jid});
                }
            } catch (Exception ex) {
                AppLogger.logError(TAG, ex.getMessage());
            }
        }
    }
}
