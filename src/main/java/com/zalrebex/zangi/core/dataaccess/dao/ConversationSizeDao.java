/*
 * Stores media size totals per conversation (images, videos, files, voice) in the t_c_size table
 * of the group database. Rows are found by jid for reads and by row id for delete and update.
 * Reads use the group read connection and writes use the group write connection from
 * DatabaseConnections. Each method that touches the database catches and logs exceptions, so
 * callers see null or no change on failure. insert writes the generated row id back into the
 * object, and delete and update match on that id, so an object must come from insert or getByJid
 * before it can be deleted or updated.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.util.AppLogger;

public class ConversationSizeDao extends BaseDao<ConversationSize> {

    private static final String TAG = "e";
    private Context context;

    public ConversationSizeDao(Context context) {
        this.context = context;
    }

    /**
     * This is the projection for getByJid, so every column of the table reaches ConversationSize's
     * cursor constructor.
     */
    private final String[] columns = {
            "t_c_size_field_id",
            "t_c_size_jid",
            "t_c_images_size",
            "t_c_videos_size",
            "t_c_files_size",
            "t_c_voice_size"
    };

    /**
     * Overrides the BaseDao hook, which would otherwise throw UnsupportedOperationException.
     */
    public ConversationSize fromCursor(Cursor cursor) {
        return new ConversationSize(cursor);
    }

    /**
     * Returns null when no database is available, no row matches or the query throws. If several
     * rows share the jid, the loop keeps overwriting size, so the last row the cursor yields is
     * returned.
     */
    public ConversationSize getByJid(String jid) {
        ConversationSize size = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db == null)
                return null;
            String where = "(t_c_size_jid = ?)";
            // String.valueOf turns a null jid into the text "null", so a null argument is looked
            // up as that literal string instead of failing.
            c = db.query("t_c_size", columns, where, new String[]{String.valueOf(jid)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    size = fromCursor(c);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        } finally {
            // Closing in finally releases the cursor even when building a ConversationSize from a
            // row throws.
            if (c != null)
                c.close();
        }
        return size;
    }

    public void insert(ConversationSize size) {
        if(size == null) return;
        long rowId = -1;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("t_c_size_jid", size.getJid());
            values.put("t_c_images_size", size.getImagesSize());
            values.put("t_c_videos_size", size.getVideosSize());
            values.put("t_c_files_size", size.getFilesSize());
            values.put("t_c_voice_size", size.getVoiceSize());
            // SQLiteDatabase.insert returns the new row id, or -1 when the row was not written.
            // setId stores the value in either case, so after a failed insert the object carries
            // id -1.
            rowId = db.insert("t_c_size", null, values);
            size.setId(rowId);
            AppLogger.logInfo("DB_INSERT_ID", "GROUP_INSERT_ID" + rowId);
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        }
    }

    /**
     * Deletes only the row whose id equals size.getId(); the jid plays no part in the match.
     */
    public void delete(ConversationSize size) {
        if (size == null)
            return;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                db.delete("t_c_size", "t_c_size_field_id = '" + size.getId() + "'", null);
            }
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        }
    }

    /**
     * Removes every row of t_c_size.
     */
    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                db.delete("t_c_size", null, null);
            }
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        }

    }

    /**
     * Rewrites every column of the row whose id matches size.getId(), including the id with its
     * own value, so the jid and all sizes can change. toNotify is not read.
     */
    public void update(ConversationSize size, boolean toNotify) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("t_c_size_field_id", size.getId());
            values.put("t_c_size_jid", size.getJid());
            values.put("t_c_images_size", size.getImagesSize());
            values.put("t_c_videos_size", size.getVideosSize());
            values.put("t_c_files_size", size.getFilesSize());
            values.put("t_c_voice_size", size.getVoiceSize());
            db.update("t_c_size", values, "t_c_size_field_id='" + size.getId() + "'", null);
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        }
    }
}
