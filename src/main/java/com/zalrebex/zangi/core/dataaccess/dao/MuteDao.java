/*
 * Keeps mute settings in the mute_items table, keyed by the string id that saveMute, updateMute,
 * deleteMute and getByStrId all match on. saveMute acts as an upsert: it queries for a row with
 * that key, then calls updateMute if one exists and insertMute otherwise. Every method catches and
 * logs its own exceptions, turning failures into false, null or an empty list.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.model.mute.MuteItem;

import java.util.ArrayList;
import java.util.List;

public class MuteDao {

    private static final String TAG = "p";

    public final String[] COLUMNS = {
            "mute_id",
            "mute_item_strid",
            "mute_item_convid",
            "mute_item_znumid",
            "mute_type",
            "mute_time",
            "mute_delta"
    };

    private Context context;

    public MuteDao(Context context) {
        this.context = context;
    }

    /**
     * Returns true once the lookup cursor exists, whichever branch ran, because the booleans from
     * updateMute and insertMute are not checked. A null item throws inside the try and ends as
     * false.
     */
    public boolean saveMute(MuteItem item) {
        boolean ret = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                String where = "(mute_item_strid = ?)";
                cursor = db.query("mute_items", COLUMNS, where,
                        new String[]{String.valueOf(item.getStrId())}, null, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        updateMute(item);
                    } else {
                        insertMute(item);
                    }
                    ret = true;
                }
            }
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * The generated id is stored on the item even when the insert is rejected; then the item gets
     * id -1 and the method returns false.
     */
    public boolean insertMute(MuteItem item) {
        boolean ret = false;
        if (item == null){
            return ret;
        }

        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues values = MuteItem.toContentValues(item);
            long id = db.insert("mute_items", null, values);
            item.setId(id);

            ret = id > 0;

            AppLogger.logInfo(TAG, "MUTE_INSERT id = " + id);
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        }

        return ret;
    }

    /**
     * Returns true whenever update runs without an exception, including when no row has this key
     * and nothing changes.
     */
    public boolean updateMute(MuteItem item) {
        boolean ret = false;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            db.update("mute_items", MuteItem.toContentValues(item), "mute_item_strid=?",
                    new String[]{String.valueOf(item.getStrId())});
            ret = true;
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
        return ret;
    }

    /**
     * Returns true only when at least one row was deleted. A missing key, a missing database or an
     * exception all give false.
     */
    public boolean deleteMute(MuteItem item) {
        if (item == null || item.getStrId() == null) {
            return false;
        }

        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                int count = db.delete("mute_items", "mute_item_strid = ?", new String[]{String.valueOf(item.getStrId())});
                if (count > 0) {
                    return true;
                }
            }
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        }

        return false;
    }

    /**
     * String.valueOf turns a null strId into the text "null", so the query looks for that literal
     * key instead of failing. If several rows match, the last one read is kept.
     */
    public MuteItem getByStrId(String strId){
        MuteItem item = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db == null){
                return item;
            }
            String where = "mute_item_strid=?";
            cursor = db.query("mute_items", COLUMNS, where,
                    new String[]{String.valueOf(strId)}, null, null, null);

            if (cursor != null && cursor.moveToFirst()){
                do {
                    item = new MuteItem(cursor);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Never returns null: a missing database or a failed query leaves the list empty. The query
     * has no ORDER BY, so this code sets no row order.
     */
    public List<MuteItem> listAll(){
        List<MuteItem> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null){
                cursor = db.query("mute_items", COLUMNS, null,
                        null, null, null, null);

                if (cursor != null && cursor.moveToFirst()){
                    do {
                        MuteItem item = new MuteItem(cursor);
                        result.add(item);
                    } while (cursor.moveToNext());
                }
            }

        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
