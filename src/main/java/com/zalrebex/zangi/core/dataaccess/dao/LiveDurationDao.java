/*
 * Reads and writes rows of the message_live_duration table through the group database connections,
 * turning each row into a LiveDuration. saveDuration inserts a message id and duration time and
 * writes the generated row id back into the object. getById looks a row up by that id. getById and
 * saveDuration log and swallow exceptions, so callers see null or an unchanged object rather than
 * an error.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.model.sms.LiveDuration;

public class LiveDurationDao extends BaseDao<LiveDuration> {

    private static final String TAG = "l";

    private Context context;

    public LiveDurationDao(Context context) {
        this.context = context;
    }

    /**
     * Projection for getById: the row id, the owning message id and the duration time.
     */
    public final String[] COLUMNS = {
            "message_live_duration_id",
            "message_live_duration_msg_id",
            "message_live_duration_time"
    };


    /**
     * Returns null when no read database is available, when no row matches or when the query
     * throws. If several rows shared an id, the loop would keep the last one read.
     */
    public LiveDuration getById(long id) {
        LiveDuration liveDuration = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db == null){
                return liveDuration;
            }

            String where = "message_live_duration_id" + "=" + "'" + id + "'";
            cursor = db.query("message_live_duration", COLUMNS, where,
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()){
                do {
                    liveDuration = fromCursor(cursor);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return liveDuration;
    }

    @Override
    public LiveDuration fromCursor(Cursor cursor) {
        return cursorToDuration(cursor);
    }

    public void saveDuration(LiveDuration liveDuration){
        if (liveDuration == null){
            return;
        }
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("message_live_duration_time", liveDuration.getLiveDurationTime());
            values.put("message_live_duration_msg_id", liveDuration.getMsgId());
            // insert returns the new row id, or -1 if SQLite rejects the row, and that value is
            // stored on the object either way.
            long insert = db.insert("message_live_duration", null, values);
            liveDuration.setId(insert);
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        }
    }

    private LiveDuration cursorToDuration(Cursor cursor) {
        return new LiveDuration(cursor);
    }
}
