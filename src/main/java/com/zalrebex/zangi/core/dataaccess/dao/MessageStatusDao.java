/*
 * Stores per-user delivery status for messages in the t_msg_status table, looked up and updated by
 * the message id and user id pair. addStatus and updateStatus write a row and then send a
 * package-local broadcast carrying the conversation id, the message id and a type flag, so
 * listeners act only after the database holds the new value. getByMsgAndUser, addStatus and
 * updateStatus share one lock, while the list and delete methods run without it. Rows come back as
 * objects through fromCursor, which finds columns by name.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusDao {

    /**
     * Projection for both queries. fromCursor looks these columns up by name, so each column it
     * reads must stay in this list.
     */
    public final String[] COLUMNS = {
            "t_msg_status_conv_jid",
            "t_msg_status_msg_id",
            "t_msg_status_user_id",
            "t_msg_status_msg_status",
            "t_msg_status_time"
    };
    private final String TAG = MessageStatusDao.class.getSimpleName();
    /**
     * Held by getByMsgAndUser, addStatus and updateStatus, so on one instance these three never
     * run at the same time.
     */
    private final Object lock = new Object();
    private Context context;

    public MessageStatusDao(Context context) {
        this.context = context;
    }

    /**
     * Returns null for a null or empty id, for a missing read database, or when no row matches,
     * and only the first row is mapped. There is no catch, so a query failure reaches the caller
     * after the cursor is closed.
     */
    public MessageStatusInfo getByMsgAndUser(String mid, String uid) {
        synchronized (lock) {
            Cursor cursor = null;
            if (TextUtils.isEmpty(mid) || TextUtils.isEmpty(uid)) {
                return null;
            }

            MessageStatusInfo obj = null;
            try {
                SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
                if (db == null){
                    return null;
                }
                String where = "(t_msg_status_msg_id = ? and t_msg_status_user_id = ?)";
                cursor = db.query("t_msg_status", COLUMNS, where,
                        new String[]{mid, uid}, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    obj = fromCursor(cursor);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return obj;
        }
    }

    /**
     * Lists one message's rows with the given status, oldest first because the query orders by
     * t_msg_status_time ascending. A null messageId gives an empty list, but a missing database or
     * null cursor gives null, so callers must handle both.
     */
    public List<MessageStatusInfo> listByMsgAndStatus(String messageId, int status) {
        List<MessageStatusInfo> result = new ArrayList<>();
        if (messageId != null) {
            Cursor mCursor = null;
            try {
                SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
                if (db == null){
                    return null;
                }
                // status is an int, so it joins the clause as a bare number; for status 2 the
                // clause reads (t_msg_status_msg_id = ? and t_msg_status_msg_status = 2).
                String where = "(t_msg_status_msg_id = ? and t_msg_status_msg_status = " + status + ")";
                mCursor = db.query("t_msg_status", COLUMNS, where,
                        new String[]{messageId}, null, null, "t_msg_status_time");

                if (mCursor != null) {
                    if (mCursor.moveToFirst()) {
                        do {
                            MessageStatusInfo data = fromCursor(mCursor);
                            result.add(data);
                        } while (mCursor.moveToNext());
                    }
                } else return null;
            } finally {
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
            }
        }

        return result;
    }

    /**
     * The type 0 broadcast follows the insert call even when insert returns -1. An exception,
     * including one from a null info, skips the broadcast and is only logged.
     */
    public void addStatus(MessageStatusInfo info) {
        synchronized (lock) {
            try {
                AppLogger.logDebug(TAG, "__MSG_STATUS_INFO__  insert()  info = " + info.toString());
                SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
                db.insert("t_msg_status", null, toContentValues(info));
                broadcastStatusChange(info.getConvJid(), info.getMsgId(), 0);
            } catch (Exception ex) {
                AppLogger.logError(TAG, "__MSG_STATUS_INFO__  insert()  e = " + ex.toString());
            }
        }
    }

    /**
     * Puts all five columns, including the message id and user id that updateStatus matches on, so
     * an update rewrites those key columns with the same values.
     */
    private ContentValues toContentValues(MessageStatusInfo info) {
        ContentValues values = new ContentValues();
        values.put("t_msg_status_msg_id", info.getMsgId());
        values.put("t_msg_status_conv_jid", info.getConvJid());
        values.put("t_msg_status_user_id", info.getUserId());
        values.put("t_msg_status_msg_status", info.getMsgStatus());
        values.put("t_msg_status_time", info.getStatusTime());
        return values;
    }

    /**
     * Maps the cursor's current row, so the caller must already have moved the cursor onto a row.
     */
    private MessageStatusInfo fromCursor(Cursor cursor) {
        MessageStatusInfo messageStatusInfo = null;
        int msgIdCind = cursor.getColumnIndex("t_msg_status_msg_id");
        int convJidCind = cursor.getColumnIndex("t_msg_status_conv_jid");
        int userIdCind = cursor.getColumnIndex("t_msg_status_user_id");
        int msgStatusCind = cursor.getColumnIndex("t_msg_status_msg_status");
        int timeCind = cursor.getColumnIndex("t_msg_status_time");

        String msgId = cursor.getString(msgIdCind);
        String convJid = cursor.getString(convJidCind);
        String userId = cursor.getString(userIdCind);
        int msgStatus = cursor.getInt(msgStatusCind);
        long msgTime = cursor.getLong(timeCind);

        messageStatusInfo = new MessageStatusInfo(msgId, convJid, userId, msgStatus, msgTime);
        return messageStatusInfo;
    }

    /**
     * Broadcasts type 1 without checking how many rows update changed, so it fires even when no
     * row matched the pair.
     */
    public void updateStatus(MessageStatusInfo info) {
        synchronized (lock) {
            try {
                AppLogger.logDebug(TAG, "__MSG_STATUS_INFO__  update()  info = " + info.toString());
                SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
                db.update(
                        "t_msg_status",
                        toContentValues(info),
                        "t_msg_status_msg_id=?" +
                                " and " + "t_msg_status_user_id=?",
                        new String[]{String.valueOf(info.getMsgId()), String.valueOf(info.getUserId())});
                broadcastStatusChange(info.getConvJid(), info.getMsgId(), 1);
            } catch (Exception ex) {
                AppLogger.logError(TAG, "__MSG_STATUS_INFO__  update()  e = " + ex.toString());
            }
        }
    }

    /**
     * Removes every status row of one message. A null or empty id does nothing, and the number
     * removed is only logged.
     */
    public void deleteByMsgId(String msgId) {
        if (msgId != null && !msgId.isEmpty()) {
            try {
                SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
                if (db == null){
                    return;
                }
                int count = db.delete("t_msg_status", "t_msg_status_msg_id = ?", new String[]{msgId});
                AppLogger.logDebug(TAG, "__MSG_STATUS_INFO__" + "deleteMessageStatusInfo() count = " + count);
            } catch (Exception ex) {
                AppLogger.logError(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Works like deleteByMsgId but removes all status rows of one conversation.
     */
    public void deleteByConvJid(String convJid) {
        if (convJid != null && !convJid.isEmpty()) {
            try {
                SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
                if (db == null){
                    return;
                }
                int count = db.delete("t_msg_status", "t_msg_status_conv_jid = ?", new String[]{convJid});
                AppLogger.logDebug(TAG, "__MSG_STATUS_INFO__" + "deleteConversationMessageStatusInfo() count = " + count);
            } catch (Exception ex) {
                AppLogger.logError(TAG, ex.getMessage());
            }
        }
    }

    /**
     * setPackage limits delivery to receivers in this app's own package. type tells listeners
     * whether the row was inserted (0) or updated (1).
     */
    private void broadcastStatusChange(String convJid, String msgId, int type) {
        Intent ints = new Intent("com.pcglobalco.bingotelapp.GROUP_MSG_STATUS_CHANGE");
        ints.putExtra("com.pcglobalco.bingotelapp.MSG_STATUS_TYPE", type);
        ints.putExtra("com.pcglobalco.bingotelapp.c_jid", convJid);
        ints.putExtra("com.pcglobalco.bingotelapp.msg_id", msgId);

        ints.setPackage(context.getPackageName());
        context.sendBroadcast(ints);
    }
}
