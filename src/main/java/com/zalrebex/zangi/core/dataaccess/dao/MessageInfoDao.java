/*
 * Reads, inserts and updates rows of the message_info table in the group database, converting
 * between rows and ZangiMessageInfo objects. findById reads through the group read connection,
 * while insert and update use the group write connection. Those three methods catch and log their
 * own exceptions instead of throwing, so callers see only a null result or an unchanged object.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.util.AppLogger;

public class MessageInfoDao extends BaseDao<ZangiMessageInfo> {

	private static final String TAG = "w";

	private Context context;

	/**
	 * Columns projected by findById, so only these are present in the cursor handed to fromCursor.
	 */
	public final String[] columns = {
		"messageInfo_id", "zangiMessage_id", "zangiMessageInfo_hasLink", "zangiMessageInfo_hasSmile", "zangiMessageInfo_width","zangimessageInfo_lWidth"
	};

	public MessageInfoDao(Context context) {
		this.context = context;
	}

    public ZangiMessageInfo fromCursor(Cursor cursor) {
        return new ZangiMessageInfo(cursor);
    }

    /**
     * Delegates straight to fromCursor, so both give identical objects.
     */
    public ZangiMessageInfo cursorToInfo(Cursor cursor) {
        return fromCursor(cursor);
    }

	public ZangiMessageInfo findById(long id) {
		ZangiMessageInfo messageInfo = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
			if (db == null) {
				return null;
			}

			String where = "messageInfo_id='" + id + "'";
			cursor = db.query("message_info", columns, where, null, null, null, null);

			// If several rows share the id, each is converted and the last one replaces the
			// earlier ones; when no row matches, messageInfo stays null.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					messageInfo = fromCursor(cursor);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			AppLogger.logError(TAG, e.getMessage());
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }

		return messageInfo;
	}

	public void insert(ZangiMessageInfo info) {
		if (info == null) {
			return;
		}

		try {
			SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);

			ContentValues values = new ContentValues();
			values.put("zangiMessageInfo_hasLink", info.getHasLink());
			values.put("zangiMessageInfo_hasSmile", info.getHasSmile());
			values.put("zangiMessage_id", info.getMsgId());
			values.put("zangiMessageInfo_width", info.getWidth());
			values.put("zangimessageInfo_lWidth", info.getlWidth());

			// messageInfo_id is not put, so the database assigns the row id. insert returns it, or
			// -1 on failure, and that value is written back into info.
			long id = db.insert("message_info", null, values);

			info.setId(id);
			AppLogger.logInfo("DB_INSERT_ID", "GROUP_INSERT_ID" + id);

		} catch (Exception e) {
			AppLogger.logError(TAG, e.getMessage());
		}
	}

	public void update(ZangiMessageInfo info, boolean keepConversation) {
		try {
			SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);

			ContentValues values = new ContentValues();
			values.put("messageInfo_id", info.getId());
			values.put("zangiMessageInfo_hasLink", info.getHasLink());
			values.put("zangiMessageInfo_hasSmile", info.getHasSmile());
			values.put("zangiMessage_id", info.getMsgId());
			values.put("zangiMessageInfo_width", info.getWidth());
			values.put("zangimessageInfo_lWidth", info.getlWidth());

			// Rows are matched on messageInfo_id, so info must already carry the id set by insert.
			// When no row matches, nothing changes and nothing is inserted.
			db.update("message_info", values, "messageInfo_id='" + info.getId() + "'", null);

		} catch (Exception e) {
			AppLogger.logError(TAG, e.getMessage());
		}
	}
}
