/*
 * Stores link preview data (uri, status, title, description and image name) in table_links, tied
 * to a message id and a conversation jid, and reads it back by uri. All access goes through the
 * group database handles from DatabaseConnections. A per-instance lock serializes the uri lookup
 * and the two scoped deletes against one another; inserts, updates and the full delete run outside
 * it.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.util.AppLogger;

public class MessageLinkDao {
    private final String TAG = MessageLinkDao.class.getSimpleName();

    private Context context;
    /**
     * This lock guards only getLinkByUri, deleteLinksByMsgId and deleteLinksByConvJid, and only
     * within one MessageLinkDao instance.
     */
    private final Object lock = new Object();

    public MessageLinkDao(Context context) {
        this.context = context;
    }

    public final String[] linkColumns = {"table_links_msg_id", "table_links_conv_jid", "table_links_uri", "table_links_uri_status",
            "table_links_title", "table_links_description", "table_links_image_name"};

    public MessageLink getLinkByUri(String uri) {
        Cursor cursor = null;
        try {
            synchronized (lock) {
                MessageLink messageLink = null;
                // A null uri skips the query and returns null.
                if (uri != null) {
                    SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
                    if (db == null) {
                        return messageLink;
                    }
                    String where = "(table_links_uri = ?)";
                    cursor = db.query("table_links", linkColumns, where, new String[]{uri}, null, null, null);
                    if (cursor == null) {
                        return messageLink;
                    }

                    // Only the first row with this uri is used.
                    if (cursor.moveToFirst()) {
                        messageLink = fromCursor(cursor);
                    }
                }
                return messageLink;
            }
        } finally {
            // The cursor is closed after the lock is released. There is no catch here, so query
            // errors reach the caller.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * There are no null checks and no catch here, so a null handle or a null link throws to the
     * caller.
     */
    public void insertLink(MessageLink link) {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        ContentValues contentValues = toContentValues(link);
        db.insert("table_links", null, contentValues);
    }

    private ContentValues toContentValues(MessageLink link) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("table_links_msg_id", link.getMsgId());
        contentValues.put("table_links_conv_jid", link.getConversationJid());
        // The status is stored as its index, so existing rows depend on those index values staying
        // the same.
        contentValues.put("table_links_uri_status", link.getURIStatus().getIndex());
        contentValues.put("table_links_uri", link.getUri());
        contentValues.put("table_links_title", link.getTitle());
        contentValues.put("table_links_description", link.getDescription());
        contentValues.put("table_links_image_name", link.getImageName());
        return contentValues;
    }

    private MessageLink fromCursor(Cursor cursor) {
        MessageLink message = new MessageLink(cursor);
        return message;
    }

    public void updateLink(MessageLink link) {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        ContentValues contentValues = new ContentValues();
        contentValues.put("table_links_uri", link.getUri());
        contentValues.put("table_links_uri_status", link.getURIStatus().getIndex());
        contentValues.put("table_links_title", link.getTitle());
        contentValues.put("table_links_description", link.getDescription());
        contentValues.put("table_links_image_name", link.getImageName());
        // Rows are matched by uri, so every stored row with this uri, across messages and
        // conversations, takes these values. Their message id and conversation jid are not
        // changed.
        db.update("table_links", contentValues, "table_links_uri=?", new String[]{String.valueOf(link.getUri())});
    }

    public void deleteLinksByMsgId(String uid) {
        synchronized (lock) {
            // A null or empty id returns without touching the table.
            if (uid == null || uid.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
                if (db != null) {
                    db.delete("table_links", "table_links_msg_id" + " = ?", new String[]{uid});
                }
            } catch (Exception e) {
                AppLogger.logError(TAG, e.getMessage());
            }
        }
    }

    public void deleteAllLinks() {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                // Removes every link row, and unlike the scoped deletes it does not take the lock.
                db.delete("table_links", null, null);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    public void deleteLinksByConvJid(String convJid) {
        synchronized (lock) {
            if (convJid == null || convJid.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
                if (db != null) {
                    db.delete("table_links", "table_links_conv_jid" + " = ?", new String[]{convJid});
                }
            } catch (Exception e) {
                AppLogger.logError(TAG, e.getMessage());
            }
        }
    }
}
