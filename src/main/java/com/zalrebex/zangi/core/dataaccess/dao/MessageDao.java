/*
 * Stores, reads, counts and updates chat messages in a SQLite table named message. It also reads a
 * compact conversation table into message objects. Every reader fills message objects from a
 * cursor, and every writer builds ContentValues from a message object. Each database operation
 * gets a read or write connection from DatabaseConnections, or uses one passed in by the caller,
 * and runs inside a try block. Errors are logged and the method returns whatever it has collected,
 * or a default value. Many list readers ask SQLite for newest rows first and then insert each row
 * at index 0, so the list comes back oldest first. The only instance state is the Context and the
 * column arrays; updates keyed on message_id need an id that an earlier insert or read put on the
 * message.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TimingLogger;

import com.zalrebex.AppResources;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.enums.ListSortType;
import com.zalrebex.zangi.core.enums.MediaFilter;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A data-access object whose methods do not depend on one another's results, apart from the insert
 * that gives a message the local id used by later id-keyed updates. Nothing here synchronizes
 * access, so any thread-safety comes from the connections that DatabaseConnections returns.
 */
public class MessageDao {

    private static final String TAG = "o";

    /**
     * Used for two things: to obtain database connections from DatabaseConnections, and to resolve
     * the preview strings in getMessagePreviewText.
     */
    private Context context;

    public MessageDao(Context context) {
        this.context = context;
    }

    /**
     * The projection that most single-table reads pass to db.query. The message object is then
     * built from whichever of these columns the cursor holds.
     */
    public final String[] messageColumns = {"message_id",
            "chatWith",
            "date",
            "msgFrom",
            "msgTo",
            "message_msg", "extra",
            "info",
            "type",
            "file_size",
            "file_duration", "msgId", "relID", "message_edit",
            "isDelivered", "isIncoming",
            "isUnread", "status",
            "isGroup", "seen", "seenDelivered",
            "conv_id", "msg_file_transfer_id", "msg_byte_data", "msg_calulation_info",
            "msg_Live_duration", "reply_message_id", "need_to_download",
            "table_message_aspect_ratio", "table_message_image_url", "table_message_is_outgoing_sms", "table_message_email", "ext",
            "table_message_encrypt_thumb", "table_message_encrypt_message", "table_message_encrypt_info", "table_message_remote_path",
            "e2e_encrypt_info", "table_message_resend_count", "table_message_reset"};

    public final String[] compactMessageColumns = {"message_id",
            "type",
            "file_size",
            "msgId", "relID",
            "msg_byte_data", "isIncoming",
            "msg_Live_duration"};

    /**
     * The projection for the compact conversation table read by getConversationHistory.
     * compactToMessage looks up each of these names by column index, so every name that it reads
     * must stay in this list.
     */
    public final String[] conversationColumns = {"_id",
            "msgId",
            "date",
            "chatWith",
            "msgFrom",
            "msgTo",
            "message",
            "extra",
            "info",
            "type",
            "file_size",
            "file_duration",
            "isDelivered",
            "isUnread",
            "status",
            "isIncoming",
            "isGroup",
            "seen",
            "seenDelivered"};


    /**
     * This is the one place where a full cursor row becomes a message object. The joined queries
     * below reach it too, so the same constructor also sees the joined table's columns on those
     * rows.
     */
    private ZangiMessage cursorToMessage(Cursor cursor) {
        return new ZangiMessage(cursor);
    }


    /**
     * Returns one page of a chat in ascending date order, or null when chatWith is null. Type
     * ordinals 23, 22 and 16 are left out. Each row is joined with its message_info row through
     * msg_calulation_info.
     */
    public List<ZangiMessage> getMessagesWithLimit(String chatWith, int limit, int offset) {
        if (chatWith == null) return null;
        Cursor cursor = null;
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            // SQLite reads LIMIT a,b as offset a and count b. With offset 40 and limit 20 the
            // string is "40,20": it skips the 40 newest matching rows and returns the next 20.
            String limitOffset = offset + "," + limit;
            if (db != null) {
                // The bind values must line up with the four question marks in the query below, in
                // order: first the chat, then the three excluded type ordinals.
                String[] valuse = new String[]{chatWith, String.valueOf(23), String.valueOf(22), String.valueOf(16)};
                String query = "SELECT * FROM message LEFT OUTER JOIN message_info ON msg_calulation_info = messageInfo_id"
                        + " WHERE (chatWith = ? AND type != ? AND type != ? AND type != ?) ORDER BY date DESC  LIMIT " + limitOffset;
                cursor = db.rawQuery(query, valuse);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // The cursor runs newest first. Inserting at index 0 reverses it, so the
                        // page ends with its newest message.
                        messageList.add(0, cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            // The cursor is closed on every path, including when rawQuery or the constructor
            // throws partway through the loop.
            if (cursor != null) cursor.close();
        }
        return messageList;
    }

    /**
     * Returns true as soon as the chat has at least one row with type 7. Any exception yields
     * false, including one raised because the connection is null.
     */
    public boolean hasSpecialMessage(String chatWith) {
        boolean hasSpecial = false;

        if (chatWith == null) {
            return hasSpecial;
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String where = "(chatWith = ? AND type == 7)";
            cursor = db.query("message", new String[]{"message_id"}, where, new String[]{chatWith}, null, null, null, null);
            // Only the row count is checked. The cursor projects message_id alone, because no
            // column value is read.
            if (cursor != null && cursor.getCount() > 0) {
                hasSpecial = true;
            }
        } catch (Exception e) {
            hasSpecial = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasSpecial;
    }

    /**
     * Reads every row whose type is not 2, across all chats. No ORDER BY is given, so rows keep
     * the order in which SQLite returns them, and they are appended without reversal.
     */
    public List<ZangiMessage> getAllMessages() {
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        String query = "(type != 2)";
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                cursor = db.query("message", messageColumns, query, null, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            messageList.add(new ZangiMessage(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return messageList;
    }

    /**
     * Reads every row of types 1, 19, 20, 4 and 2 across all chats. Each row is joined with its
     * message_live_duration row, if it has one, through msg_Live_duration.
     */
    public List<ZangiMessage> getMediaMessages() {
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                String[] valuse = new String[]{String.valueOf(1), String.valueOf(19), String.valueOf(20), String.valueOf(4), String.valueOf(2)};
                // The LEFT OUTER JOIN keeps messages that have no live-duration row; the joined
                // columns are then NULL. There is no ORDER BY, so the insert at index 0 below only
                // reverses SQLite's return order.
                String query = "SELECT * FROM message LEFT OUTER JOIN message_live_duration ON msg_Live_duration = message_live_duration_id WHERE "
                        + "(type = ? or type = ? or type = ? or type = ? or type = ?)";
                cursor = db.rawQuery(query, valuse);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(0, cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return messageList;
    }

    /**
     * Loads a chat from an anchor message_id upward. When the anchor is negative, or there are too
     * few rows at or above it, the method loads one limit/offset page instead. The result is
     * always ascending by date; a null chatWith returns null.
     */
    public List<ZangiMessage> getMessagesBefore(String chatWith, int limit, int offset, long messageId) {
        if (chatWith == null) {
            return null;
        }
        Cursor cursor = null;
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String limitOffset = null;
            // A negative messageId means no anchor. limitOffset is set here and pages the raw
            // query below.
            if (messageId < 0) {
                limitOffset = offset + "," + limit;
            }
            if (db != null) {
                // android.util.TimingLogger records the two splits. Its dump writes to the log
                // only when the "asd" tag is loggable at VERBOSE level.
                TimingLogger logger = new TimingLogger("asd", "pf -> getMessages");
                logger.addSplit("A");
                String query = "SELECT * FROM message LEFT OUTER JOIN message_info ON msg_calulation_info = messageInfo_id WHERE ";
                // A row qualifies when its message_id is at or above the anchor. For a negative
                // anchor this includes every row of the chat, and the LIMIT then pages the result.
                String notIn = "(chatWith = ? AND message_id>= ? )";
                query = query + notIn + " ORDER BY " + "date" + " DESC " + (limitOffset != null ? " LIMIT " + limitOffset : "");
                String[] valuse = new String[]{chatWith, String.valueOf(messageId)};
                // When the anchor is at least 0, no LIMIT is added. Every row from the anchor
                // onward is returned if there are at least limit of them. Example: anchor 500 with
                // 45 qualifying rows and limit 30 returns all 45.
                cursor = db.rawQuery(query, valuse);
                logger.addSplit("B");
                logger.dumpToLog();
                // not enough newer messages: fall back to a page by limit and offset
                if (cursor != null && messageId >= 0 && cursor.getCount() < limit) {
                    // The fallback pages the newest messages. Example: anchor 500, 12 qualifying
                    // rows, limit 30 and offset 0 replace the result with the 30 newest messages
                    // of the chat.
                    limitOffset = offset + "," + limit;
                    // Unlike the first query, the fallback excludes ENCRYPT_INFO rows. It also
                    // reads only messageColumns from the message table, with no message_info join.
                    String where = "(chatWith = ? AND type != " + ZangiMessage.MessageType.ENCRYPT_INFO.ordinal() + ")";
                    // The first cursor must be closed here because the variable is reassigned, and
                    // the finally block only closes the last cursor it holds.
                    cursor.close();
                    cursor = db.query("message", messageColumns, where, new String[]{chatWith}, null, null, "date DESC", limitOffset);
                }
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(0, cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return messageList;
    }

    /**
     * Finds messages in any chat whose text begins with the search string, or contains it right
     * after a space. Results are ascending by date; a null text returns null.
     */
    public List<ZangiMessage> searchMessagesByText(String text) {
        if (text == null) return null;
        Cursor cursor = null;
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String like = " like ? ";
            // The escape clause is added only when the text holds a LIKE wildcard. Otherwise the
            // pattern needs no escaping, because '!' has no special meaning without the clause.
            if (text.contains("%") || text.contains("_")) {
                like += " escape '!' ";
                // The '!' characters are doubled first, so that the escapes added for '%' and '_'
                // are not escaped again. Example: "50%!" becomes "50%!!" and then "50!%!!", which
                // matches the literal text "50%!".
                text = text.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
            }
            String where = "(message_msg" + like + " OR message_msg" + like + ")";
            if (db != null) {
                // The two patterns match text that starts with the term ("term%") and a word
                // inside the text that starts with it ("% term%"). In SQLite, LIKE ignores case
                // only for ASCII letters.
                cursor = db.query("message", messageColumns, where, new String[]{text + "%", "% " + text + "%"}, null, null, "date DESC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(0, cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return messageList;
    }

    /**
     * Searches one chat, matching on message text (MESSAGE), on the sender (CONTACTS), or on a
     * date bound (DATE). A null text returns null. The first switch runs outside the try block, so
     * a null listSortType throws NullPointerException to the caller.
     */
    public List<ZangiMessage> searchMessagesSorted(String text, String senderNumber, ListSortType listSortType) {

        if (text == null) {
            return null;
        }
        Cursor cursor = null;
        String orderByField = "";

        // This switch chooses which column the text is compared against. The ORDER BY itself
        // always uses the date column.
        switch (listSortType) {
            case MESSAGE:
                orderByField = "message_msg";
                break;
            case CONTACTS:
                orderByField = "msgFrom";
                break;
            case DATE:
                orderByField = "date";
                break;
            default:
                break;
        }

        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String sortType = "";
            String orderBy = "";
            String selection = "";
            String[] selectionArgs = new String[]{""};
            String like = " like ? ";
            if (text.contains("%") || text.contains("_")) {
                like += " escape '!' ";
                text = text.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
            }
            // This switch must run after the escaping step above, because it builds the like
            // clause and its bound patterns from the already escaped text.
            switch (listSortType) {

                case MESSAGE:
                case CONTACTS:
                    // The chat is bound from senderNumber, not from text. Either LIKE alternative
                    // is enough for a row to match, so any row whose column contains the term
                    // qualifies.
                    selection = "(chatWith = ? and ( " + orderByField + like + " OR " + orderByField + like + "))";
                    selectionArgs = new String[]{senderNumber, "%" + text + "%", "% " + text + "%"};
                    sortType = " DESC";
                    break;
                case DATE:
                    // For DATE, text is bound as a string and compared with date >= ?. SQLite's
                    // type affinity decides how the stored dates compare with that bound value.
                    selection = "(chatWith = ? and ( " + orderByField + " >= ?))";
                    selectionArgs = new String[]{senderNumber, text};
                    sortType = " ASC";
                    break;
                default:
                    break;
            }

            // The sort direction is reversed by the insert at index 0 below. MESSAGE and CONTACTS
            // are fetched DESC and so come back in ascending date order; DATE is fetched ASC and
            // comes back newest first.
            orderBy = "date" + sortType;
            if (db != null) {
                cursor = db.query("message", messageColumns, selection, selectionArgs, null, null, orderBy, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(0, cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return messageList;
    }

    /**
     * Collects every message, in any chat, whose status is -3 or -2. An exception ends the read
     * silently, and the method returns whatever rows were added before it.
     */
    public List<ZangiMessage> getFailedMessages() {
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                String query = "(status = -3 or status = -2)";
                cursor = db.query("message", messageColumns, query, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // No ORDER BY is given, so the list is SQLite's return order, reversed.
                        messageList.add(0, cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }

        return messageList;
    }

    /**
     * Returns a chat's messages of types 1, 19, 20 and 2 in ascending message_id order, or null
     * when chatWith is null.
     */
    public List<ZangiMessage> getChatMedia(String chatWith, boolean withFailed) {
        if (chatWith == null) return null;
        Cursor cursor = null;
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            // When withFailed is true, rows with status -3 or -5 are excluded. When it is false,
            // every status is included.
            String selection = withFailed ? "(chatWith = ? and (type = 1 or type = 19 or type = 20 or type = 2) and status != -3 and status != -5)" : "(chatWith = ? and (type = 1 or type = 19 or type = 20 or type = 2))";
            if (db != null) {
                // Fetching by message_id DESC and then inserting at index 0 gives a list in
                // ascending message_id order.
                cursor = db.query("message", messageColumns, selection, new String[]{chatWith}, null, null, "message_id DESC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(0, cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return messageList;
    }

    /**
     * Looks up one row by its local message_id. An id of 0 returns null immediately, as do a null
     * connection, no match and any exception.
     */
    public ZangiMessage getMessageById(long id) {
        if (id == 0) return null;
        Cursor cursor = null;
        ZangiMessage message = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db == null) {
                return null;
            }
            // The id is a long, so the selection is built directly from its decimal text, with no
            // bound argument.
            String selection = "message_id='" + id + "'";
            cursor = db.query("message", messageColumns, selection, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // If several rows were to match, each overwrites the previous one, and the
                    // last row read is the one returned.
                    message = cursorToMessage(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return message;
    }

    /**
     * Returns a chat's total of two counts added together, or 0 when chatWith is null or the first
     * query fails. The first count is rows of types 1, 2, 4 and 6 with a non-negative status. The
     * second is rows of types 1, 2 and 0 that join to table_links.
     */
    public int countMessagesForChat(String chatWith) {
        int cnt = 0;
        if (chatWith != null) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
                if (db != null) {
                    // The loop below turns this array into one "(type = ? and status >= 0)" term
                    // per entry, joined with " or ". For four entries that gives three "or"s, and
                    // args becomes [chatWith, "1", "2", "4", "6"].
                    int[] arrayOfInt = new int[]{1, 2, 4, 6};
                    String typeSelection = "";
                    for(int i = 0; i < arrayOfInt.length; i++){
                        if(i == (arrayOfInt.length - 1)){
                            typeSelection += "(type = ? and status >= 0)";
                            continue;
                        }
                        typeSelection = typeSelection + "(type = ? and status >= 0)" + " or ";
                    }
                    String selection = "(chatWith = ?" + " and " + "("+typeSelection+")" + ")";
                    String[] args = new String[arrayOfInt.length + 1];
                    args[0] = chatWith;
                    for(int i = 0; i < arrayOfInt.length; i++){
                        args[i + 1] = String.valueOf(arrayOfInt[i]);
                    }
                    // Only getCount is used, but the full messageColumns projection is still
                    // requested.
                    cursor = db.query("message", messageColumns, selection, args, null, null, null, null);
                    if (cursor != null) {
                        // The first cursor is closed before the link query runs.
                        cnt = cnt + cursor.getCount();
                        // The cursor variable is reused for the link query. Closing it here is
                        // what keeps this first cursor from staying open.
                        cursor.close();
                    }

                    // messages that carry links
                    arrayOfInt = new int[]{1, 2, 0};
                     typeSelection = "";
                    for(int i = 0; i < arrayOfInt.length; i++){
                        if(i == (arrayOfInt.length - 1)){
                            typeSelection += "(type = ? and status >= 0)";
                            continue;
                        }
                        typeSelection = typeSelection + "(type = ? and status >= 0)" + " or ";
                    }
                    selection = "(chatWith = ?" + " and " + "("+typeSelection+")" + ")";
                    args = new String[arrayOfInt.length + 1];
                    args[0] = chatWith;
                    for(int i = 0; i < arrayOfInt.length; i++){
                        args[i + 1] = String.valueOf(arrayOfInt[i]);
                    }
                    // The INNER JOIN produces one row per matching table_links row. A message with
                    // three links therefore adds 3, and a type 1 or 2 message with links is also
                    // counted by the first query.
                    String query = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id "
                            + "WHERE " + selection + " " + "ORDER BY date DESC ";
                    cursor = db.rawQuery(query, args);
                    if(cursor != null){
                        cnt = cnt + cursor.getCount();
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(TAG, e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return cnt;
    }

    /**
     * Works like countMessagesForChat, except that the first query counts types 1, 2 and 6,
     * without type 4. The second query adds the same joined link rows of types 1, 2 and 0.
     */
    public int countChatFiles(String chatWith) {
        int cnt = 0;
        if (chatWith != null) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
                if (db != null) {
                    int[] arrayOfInt = new int[]{1, 2, 6};
                    String typeSelection = "";
                    for(int i = 0; i < arrayOfInt.length; i++){
                        if(i == (arrayOfInt.length - 1)){
                            typeSelection += "(type = ? and status >= 0)";
                            continue;
                        }
                        typeSelection = typeSelection + "(type = ? and status >= 0)" + " or ";
                    }
                    String selection = "(chatWith = ?" + " and " + "("+typeSelection+")" + ")";
                    String[] args = new String[arrayOfInt.length + 1];
                    args[0] = chatWith;
                    for(int i = 0; i < arrayOfInt.length; i++){
                        args[i + 1] = String.valueOf(arrayOfInt[i]);
                    }
                    // A null connection skips both queries and returns 0, the same as a null
                    // chatWith.
                    cursor = db.query("message", messageColumns, selection, args, null, null, null, null);
                    if (cursor != null) {
                        cnt = cnt + cursor.getCount();
                        cursor.close();
                    }

                    // messages that carry links
                    arrayOfInt = new int[]{1, 2, 0};
                    typeSelection = "";
                    for(int i = 0; i < arrayOfInt.length; i++){
                        if(i == (arrayOfInt.length - 1)){
                            typeSelection += "(type = ? and status >= 0)";
                            continue;
                        }
                        typeSelection = typeSelection + "(type = ? and status >= 0)" + " or ";
                    }
                    selection = "(chatWith = ?" + " and " + "("+typeSelection+")" + ")";
                    args = new String[arrayOfInt.length + 1];
                    args[0] = chatWith;
                    for(int i = 0; i < arrayOfInt.length; i++){
                        args[i + 1] = String.valueOf(arrayOfInt[i]);
                    }
                    // This join counts one row for each link entry, not one for each message.
                    String query = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id "
                            + "WHERE " + selection + " " + "ORDER BY date DESC ";
                    cursor = db.rawQuery(query, args);
                    if(cursor != null){
                        cnt = cnt + cursor.getCount();
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(TAG, e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return cnt;
    }

    /**
     * Lists one chat's messages for a filter: ALL, MEDIA, FILE or LINK. For every filter except
     * ALL, an optional text narrows the result. LINK rows come from a join with table_links and
     * carry their link; a null chatWith returns null.
     */
    public List<ZangiMessage> getMessagesByFilter(String chatWith, String text, MediaFilter mediaFilter) {
        if (chatWith == null) return null;
        Cursor cursor = null;
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            int [] messageTypes;
            // The type ordinals chosen here are bound as arguments in that same order. A null
            // mediaFilter throws inside the try block, so the result is an empty list.
            switch (mediaFilter){
                case ALL :
                    messageTypes = new int[]{1, 2, 4, 6};
                    break;
                case MEDIA:
                    messageTypes =  new int[]{1, 2, 4};
                    break;
                case FILE:
                    messageTypes =  new int[]{6};
                    break;
                case LINK:
                    messageTypes =  new int[]{1, 2, 0};
                    break;
                default:
                    messageTypes =  new int[]{1, 2, 4, 6};
                    break;

            }
            // Unlike the count methods, these terms test the type only, with no status condition.
            // Example: {1, 2, 4} gives "type = ? or type = ? or type = ?".
            String typeSelection = "";
            for(int i = 0; i < messageTypes.length; i++){
                if(i == (messageTypes.length - 1)){
                    typeSelection += "type = ?";
                    continue;
                }
                typeSelection = typeSelection + "type = ? or ";
            }
            String selection =  "(chatWith = ?" +" and "+ "("+typeSelection+")" +")";
            String filterText = null;
            // A null or empty text leaves the selection as it is, and no extra argument is bound.
            if(text != null && !text.isEmpty()){
                if(mediaFilter == MediaFilter.LINK){
                    filterText = "%" + text + "%";
                    // The ORs are kept in parentheses, so chatWith and the like filter apply to
                    // every type term.
                    selection = "(chatWith = ?" +" and ("+ typeSelection +") and message_msg like ?" +")";
                }else {
                    // Matches an info value that contains "fileName":" followed by the text, and
                    // later a closing quote. Example: text "rep" matches info holding
                    // "fileName":"report.pdf".
                    filterText = "%\"fileName\":\"" + text + "%\"%";
                    selection = "(chatWith = ?" + " and (" + typeSelection + ") and info like ?" + ")";
                }
            }
            // The text pattern is not part of args. It is appended only to selectionArgs, because
            // its ? comes last in the selection.
            String [] args = new String[messageTypes.length + 1];
            args[0] = chatWith;
            for(int i = 0; i < messageTypes.length; i++){
                args[i + 1] = String.valueOf(messageTypes[i]);
            }
            String [] selectionArgs = args;
            if (filterText != null) {
                selectionArgs = Arrays.copyOf(args, args.length + 1);
                selectionArgs[args.length] = filterText;
            }
            if (db != null) {

                // The filter decides the branch. LINK uses the join, ALL runs two queries and
                // merges them, and MEDIA, FILE and any other value use a single plain query.
                if(mediaFilter == MediaFilter.LINK){
                    String query = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id "
                            + "WHERE " + selection + " " + "ORDER BY date DESC ";
                    cursor = db.rawQuery(query, selectionArgs);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            ZangiMessage message = cursorToMessage(cursor);
                            // The message and its MessageLink are both read from the same joined
                            // row, so a message with two links appears twice, each time carrying
                            // one link.
                            message.addLink(new MessageLink(cursor));
                            messageList.add(0, message);
                        } while (cursor.moveToNext());
                    }
                }
                else if(mediaFilter == MediaFilter.ALL){
                    // the text filter is not applied here
                    String allSelection = "(chatWith = ? and (" + typeSelection + "))";
                    // Only the plain args are bound here, because allSelection has no placeholder
                    // for a text pattern.
                    cursor = db.query("message", messageColumns, allSelection, args, null, null, "message_id DESC", null);
                    if (cursor.moveToFirst()) {
                        do {
                            // These rows are appended in fetch order. The ALL list therefore
                            // starts with plain messages in descending message_id order.
                            messageList.add( cursorToMessage(cursor));
                        } while (cursor.moveToNext());
                    }

                    // The argument array is rebuilt for the link query: the chat followed by the
                    // type ordinals 1, 2 and 0.
                    args = new String[]{chatWith, String.valueOf(1), String.valueOf(2), String.valueOf(0)};
                    typeSelection = "";
                    // The loop starts at 1 because args[0] is the chat. With four args it writes
                    // three terms: "type = ? or type = ? or type = ?".
                    for(int i = 1; i < args.length; i++){
                        if(i == (args.length - 1)){
                            typeSelection += "type = ?";
                            continue;
                        }
                        typeSelection = typeSelection + "type = ? or ";
                    }
                    selection =  "(chatWith = ?" +" and "+ "("+typeSelection+")" +")";

                    String query = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id "
                            + "WHERE " + selection + " " + "ORDER BY date DESC ";
                    // The earlier cursor is closed before this assignment.
                    cursor.close();
                    cursor = db.rawQuery(query, args);

                    if (cursor.moveToFirst()) {
                        do {
                            ZangiMessage message = cursorToMessage(cursor);
                            message.addLink(new MessageLink(cursor));
                            // Link rows are appended after all the plain rows, newest date first.
                            // A type 1 or 2 message with links can therefore appear both in the
                            // plain part and in the link part.
                            messageList.add(message);
                        } while (cursor.moveToNext());
                    }

                }
                else {
                    // Used for MEDIA, FILE and any other filter value. The result comes back in
                    // ascending message_id order because of the insert at index 0.
                    cursor = db.query("message", messageColumns, selection, selectionArgs, null, null, "message_id DESC", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            messageList.add(0, cursorToMessage(cursor));
                        } while (cursor.moveToNext());
                    }

                }

            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return messageList;
    }
    /**
     * Returns rows with isIncoming 0, isDelivered other than 1 and status at least -1, from every
     * chat, in ascending message_id order.
     */
    public List<ZangiMessage> getUndeliveredIncoming() {
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                String where = "(isIncoming = 0 AND isDelivered <> 1 AND status >=-1)";
                cursor = db.query("message", messageColumns, where, null, null, null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return messageList;
    }

    /**
     * Returns the chat row with the highest message_id, excluding type ordinals 23 and 22. Returns
     * null when the connection is null, nothing matches or the query throws.
     */
    public ZangiMessage getLastMessage(String chatWith) {
        ZangiMessage message = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db == null) {
                return null;
            }
            String where = "(chatWith = ? AND type != 23 AND type != 22)";
            cursor = db.query("message", messageColumns, where, new String[]{chatWith}, null, null, "message_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first cursor row is read, and it is the highest message_id because of
                // the DESC order.
                message = new ZangiMessage(cursor);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return message;
    }

    /**
     * Reads every row of the zibil_conversations table through a connection the caller supplies
     * and owns, newest _id first, as compact message objects. It also logs how long the read took.
     * If db is null the call throws, which is caught and logged, and the list comes back empty.
     */
    public List<ZangiMessage> getConversationHistory(SQLiteDatabase db) {
        long ts = System.currentTimeMillis();
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            cursor = db.query("zibil_conversations", conversationColumns, null, null, null, null, "_id DESC");
            if (cursor.moveToFirst()) {
                do {
                    ZangiMessage msg = compactToMessage(cursor);
                    // Every result is marked as not a group, whatever isGroup value
                    // compactToMessage read from the row.
                    msg.setGroup(false);
                    messageList.add(msg);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        AppLogger.logInfo(TAG, "!!!!!getZangiChatHistoryList Duration=" + (System.currentTimeMillis() - ts));
        return messageList;
    }

    /**
     * Builds a message from one conversationColumns row. Each value is looked up by its column
     * name, so a projection that lacks one of these names makes getColumnIndex return -1, and the
     * getter then throws. The message's local id is not set here.
     */
    private ZangiMessage compactToMessage(Cursor cursor) {
        ZangiMessage message = new ZangiMessage();
        int timeind = cursor.getColumnIndex("date");
        int chatind = cursor.getColumnIndex("chatWith");
        int fromind = cursor.getColumnIndex("msgFrom");
        int toind = cursor.getColumnIndex("msgTo");
        int msgind = cursor.getColumnIndex("message");
        int extraind = cursor.getColumnIndex("extra");
        int infoind = cursor.getColumnIndex("info");
        int typeind = cursor.getColumnIndex("type");
        int filesizeind = cursor.getColumnIndex("file_size");
        int durationind = cursor.getColumnIndex("file_duration");
        int msgidind = cursor.getColumnIndex("msgId");
        int deliveredind = cursor.getColumnIndex("isDelivered");
        int unreadind = cursor.getColumnIndex("isUnread");
        int statusind = cursor.getColumnIndex("status");
        int incomingind = cursor.getColumnIndex("isIncoming");
        int groupind = cursor.getColumnIndex("isGroup");
        int seenind = cursor.getColumnIndex("seen");
        int seendelivered = cursor.getColumnIndex("seenDelivered");
        // The type is read before the setters run, because it decides whether the extra column
        // doubles as the file path.
        int type = cursor.getInt(typeind);
        // outgoing file messages keep the local path in "extra"
        if ((type == 1 || type == 19 || type == 2 || type == 20 || type == 4 || type == 6) && cursor.getInt(incomingind) == 0) {
            String extra = cursor.getString(extraind);
            message.setFilePath(extra);
        }
        // The setter receives the raw stored type, the same ordinal value tested just above.
        message.setMsgTypeByInt(type);
        message.setTime(cursor.getLong(timeind));
        message.setChat(cursor.getString(chatind));
        message.setFrom(cursor.getString(fromind));
        message.setTo(cursor.getString(toind));
        message.setMsg(cursor.getString(msgind));
        message.setExtra(cursor.getString(extraind));
        message.setMsgInfo(cursor.getString(infoind));
        message.setMsgId(cursor.getString(msgidind));
        message.setFileDuration(cursor.getInt(durationind));
        // Each flag column is true only when it holds exactly 1; a 0, or any other value, becomes
        // false.
        message.setDelivered(1 == cursor.getInt(deliveredind));
        message.setUnread(1 == cursor.getInt(unreadind));
        message.setStatus(cursor.getInt(statusind));
        message.setFileSize(cursor.getLong(filesizeind));
        message.setIncoming(1 == cursor.getInt(incomingind));
        message.setGroup(1 == cursor.getInt(groupind));
        message.setSeen(1 == cursor.getInt(seenind));
        message.setSeenDelivered(1 == cursor.getInt(seendelivered));
        return message;
    }

    /**
     * Inserts a message through a connection the caller supplies, reading the conversation id from
     * conv. Unlike messageToValues, it omits columns such as relID, ext, byte data and the related
     * row ids. Null msg or conv makes it a no-op.
     */
    public void insertMessage(Conversation conv, ZangiMessage msg, SQLiteDatabase db) {
        if (msg == null || conv == null) return;
        try {
            ContentValues values = new ContentValues();
            values.put("date", msg.getTime());
            values.put("msgId", msg.getMsgId());
            values.put("chatWith", msg.getChat());
            values.put("msgFrom", msg.getFrom());
            values.put("msgTo", msg.getTo());
            values.put("table_message_email", msg.getEmail());
            // ContentValues stores this Boolean as an object, and SQLite receives it as 1 or 0,
            // the same as the explicit 1/0 used for the other flags.
            values.put("table_message_is_outgoing_sms", msg.isOutgoingSMS());
            values.put("message_msg", msg.getMsg());
            values.put("extra", msg.getExtra());
            values.put("info", msg.getMsgInfo());
            values.put("type", msg.getMsgTypeOrdinal());
            values.put("file_size", msg.getFileSize());
            values.put("isDelivered", msg.isDelivered() ? 1 : 0);
            values.put("isUnread", msg.isUnread() ? 1 : 0);
            values.put("status", msg.getMsgStatus());
            values.put("isIncoming", msg.isIncoming() ? 1 : 0);
            values.put("isGroup", msg.isGroup() ? 1 : 0);
            values.put("seen", msg.isSeen() ? 1 : 0);
            values.put("seenDelivered", msg.isSeenDelivered() ? 1 : 0);
            values.put("conv_id", conv.getConversationFildId());
            values.put("table_message_encrypt_thumb", msg.getEncryptThumbnailData());
            values.put("table_message_encrypt_message", msg.getEncryptMessage());
            values.put("table_message_encrypt_info", msg.getEncryptMessageInfo());
            values.put("table_message_remote_path", msg.getEncryptFileRemotePath());
            values.put("e2e_encrypt_info", msg.getCryptInfo().ordinal());
            values.put("table_message_resend_count", msg.getResendCount());
            values.put("table_message_reset", msg.isReset());
            values.put("table_message_exist_key", msg.getIsExistKey());

            // file_duration is written only for type ordinal 2. For every other type the column
            // keeps its table default.
            if(msg.getMsgTypeOrdinal() == 2){
                values.put("file_duration", msg.getFileDuration());
            }
            long id = db.insert("message", null, values);
            // SQLiteDatabase.insert returns -1 instead of throwing on a failed insert, so a
            // failure leaves the message with id -1.
            msg.setId(id);
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Inserts a message through the shared write connection, using the full column set. On failure
     * the exception is printed and logged, and the id is left unchanged.
     */
    public void insertMessage(Conversation conv, ZangiMessage message) {
        if (message == null || conv == null) return;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            // The conversation id has to be set before messageToValues runs, because conv_id is
            // read from the message itself.
            message.setConvId(conv.getConversationFildId());
            ContentValues values = messageToValues(message);
            // insertOrThrow raises an exception on failure. The catch block below handles it, so
            // setId runs only after a successful insert.
            long id = db.insertOrThrow("message", null, values);
            message.setId(id);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * An upsert keyed on msgId. Null messages are ignored, and errors are printed and logged.
     */
    public void addMessage(ZangiMessage message) {
        if (message == null) return;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            // The update writes every column in these values. Optional foreign keys are left out
            // when the related object is absent, so the stored values for those columns remain.
            ContentValues values = messageToValues(message);
            // A message already stored under its msgId is updated in place; a new one is inserted.
            if (db.update("message", values, "msgId = ?", new String[]{message.getMsgId()}) == 0) {
                long id = db.insertOrThrow("message", null, values);
                message.setId(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * The single mapping from a message object to the columns of the message table. addMessage,
     * insertMessage and updateFullMessage all use it. Flags are stored as 1 or 0; msgId is
     * included, so an update keyed on msgId rewrites it with the same value.
     */
    private ContentValues messageToValues(ZangiMessage message) {
        ContentValues values = new ContentValues();
        values.put("date", message.getTime());
        values.put("msgId", message.getMsgId());
        values.put("relID", message.getRel());
        values.put("chatWith", message.getChat());
        values.put("msgFrom", message.getFrom());
        values.put("msgTo", message.getTo());
        values.put("message_msg", message.getMsg());
        values.put("extra", message.getExtra());
        values.put("info", message.getMsgInfo());
        values.put("type", message.getMsgTypeOrdinal());
        values.put("file_size", message.getFileSize());
        values.put("ext", message.getExt());
        values.put("isDelivered", message.isDelivered() ? 1 : 0);
        values.put("message_edit", message.isEdited() ? 1 : 0);
        values.put("isUnread", message.isUnread() ? 1 : 0);
        values.put("status", message.getMsgStatus());
        values.put("isIncoming", message.isIncoming() ? 1 : 0);
        values.put("isGroup", message.isGroup() ? 1 : 0);
        values.put("seen", message.isSeen() ? 1 : 0);
        values.put("seenDelivered", message.isSeenDelivered() ? 1 : 0);
        values.put("conv_id", message.getConvId());
        values.put("msg_file_transfer_id", message.getFileTransferId());
        values.put("msg_byte_data", message.getByteData());
        values.put("table_message_aspect_ratio", message.getAspectRatio());
        values.put("table_message_image_url", message.getImageUrl());
        values.put("table_message_is_outgoing_sms", message.isOutgoingSMS() ? 1 : 0);
        values.put("table_message_email", message.getEmail());
        values.put("table_message_encrypt_thumb", message.getEncryptThumbnailData());
        values.put("table_message_encrypt_message", message.getEncryptMessage());
        values.put("table_message_encrypt_info", message.getEncryptMessageInfo());
        values.put("table_message_remote_path", message.getEncryptFileRemotePath());
        values.put("e2e_encrypt_info", message.getCryptInfo().ordinal());
        values.put("table_message_resend_count", message.getResendCount());
        values.put("table_message_reset", message.isReset());
        values.put("table_message_exist_key", message.getIsExistKey());
        // These three references are written only when the related object exists. On an update, a
        // missing object therefore leaves the existing link column as it is, rather than clearing
        // it.
        if (message.getZangiMessageInfo() != null) {
            values.put("msg_calulation_info", message.getZangiMessageInfo().getId());
        }
        if (message.getReplyMessage() != null) {
            values.put("reply_message_id", message.getReplyMessage().getId());
        }
        if (message.getLiveDuration() != null) {
            values.put("msg_Live_duration", message.getLiveDuration().getId());
        }
        // As in the other insert path, file_duration is written only for type ordinal 2.
        if(message.getMsgTypeOrdinal() == 2){
            values.put("file_duration", message.getFileDuration());
        }
        return values;
    }

    /**
     * Deletes every row of the message table, across all chats. A null connection makes it a
     * no-op.
     */
    public void deleteAllMessages() {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                db.delete("message", null, null);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Deletes all rows of one chat. A null or empty chatWith returns without touching the table.
     */
    public void deleteChatMessages(String chatWith) {
        if (chatWith == null || chatWith.equals("")) return;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                db.delete("message", "chatWith = ?", new String[]{chatWith});
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Deletes every row with this msgId. A null or empty id is ignored.
     */
    public void deleteMessageByMsgId(String msgId) {
        if (msgId == null || msgId.equals("")) return;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                db.delete("message", "msgId = ?", new String[]{msgId});
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Returns the msgId values of a chat's rows of one type. A null or empty chat returns null,
     * and a failed query returns the ids gathered before the failure.
     */
    public List<String> getMsgIdsByChatAndType(String chatWith, int type) {

        if (chatWith == null || chatWith.equals("")) return null;

        List<String> msgIds = new ArrayList<String>();
        String[] columns = {"msgId"};
        // The type is an int, so it is placed directly into the selection text; only the chat is
        // bound.
        String where = "(chatWith = ?" + " AND type == " + type + ")";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                cursor = db.query("message", columns, where, new String[]{chatWith}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        msgIds.add(cursor.getString(cursor.getColumnIndex("msgId")));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return msgIds;
    }

    /**
     * Returns the msgId of every row of the given type across all chats, in SQLite's return order.
     */
    public List<String> getMsgIdsByType(int type) {
        List<String> msgIds = new ArrayList<String>();
        String[] columns = {"msgId"};
        String where = "(type == " + type + ")";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                cursor = db.query("message", columns, where, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        msgIds.add(cursor.getString(cursor.getColumnIndex("msgId")));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return msgIds;
    }

    /**
     * Rewrites a fixed set of columns for the rows matching the message's msgId: status, the
     * flags, file data, text and the encryption fields. A msgId that matches nothing changes
     * nothing.
     */
    public void updateMessage(ZangiMessage msg) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues cv = new ContentValues();
            AppLogger.logInfo(TAG, "!!!!!update message DAO status" + msg.getMsgStatus());
            cv.put("status", msg.getMsgStatus());
            // The Boolean values put here are bound as 1 or 0, so they match the integer form that
            // messageToValues writes.
            cv.put("isDelivered", msg.isDelivered());
            cv.put("message_edit", msg.isEdited());
            cv.put("file_size", msg.getFileSize());
            cv.put("file_duration", msg.getFileDuration());
            cv.put("extra", msg.getExtra());
            cv.put("message_msg", msg.getMsg());
            cv.put("table_message_image_url", msg.getImageUrl());
            cv.put("table_message_is_outgoing_sms", msg.isOutgoingSMS());
            cv.put("table_message_email", msg.getEmail());
            cv.put("table_message_encrypt_thumb", msg.getEncryptThumbnailData());
            cv.put("table_message_encrypt_message", msg.getEncryptMessage());
            cv.put("table_message_encrypt_info", msg.getEncryptMessageInfo());
            cv.put("table_message_remote_path", msg.getEncryptFileRemotePath());
            cv.put("e2e_encrypt_info", msg.getCryptInfo().ordinal());
            cv.put("table_message_resend_count", msg.getResendCount());
            cv.put("table_message_reset", msg.isReset());
            cv.put("table_message_exist_key", msg.getIsExistKey());
            db.update("message", cv, "msgId = ?", new String[]{msg.getMsgId()});
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Overwrites every column that messageToValues produces, for rows with this msgId. It does not
     * insert when nothing matches, unlike addMessage.
     */
    public void updateFullMessage(ZangiMessage msg) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            db.update("message", messageToValues(msg), "msgId = ?", new String[]{msg.getMsgId()});
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Rewrites the text, status, info, resend count and encryption fields of the rows with this
     * msgId. Returns early when the message or its msgId is null.
     */
    public void updateMessageStatus(ZangiMessage msg) {
        if (msg == null || msg.getMsgId() == null) return;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues cv = new ContentValues();
            cv.put("message_msg", msg.getMsg());
            cv.put("status", msg.getMsgStatus());
            cv.put("e2e_encrypt_info", msg.getCryptInfo().ordinal());
            cv.put("info", msg.getMsgInfo());
            cv.put("table_message_resend_count", msg.getResendCount());
            cv.put("table_message_reset", msg.isReset());
            cv.put("table_message_exist_key", msg.getIsExistKey());
            db.update("message", cv, "msgId = ?", new String[]{msg.getMsgId()});
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Keyed on the local message_id, so the message must carry the id that an insert or a read
     * gave it. An id that matches no row is a no-op.
     */
    public void updateImageUrl(ZangiMessage msg) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues cv = new ContentValues();
            cv.put("table_message_image_url", msg.getImageUrl());
            db.update("message", cv, "message_id='" + msg.getId() + "'", null);
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Rewrites only the extra column of the row with this local id.
     */
    public void updateExtra(ZangiMessage msg) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues cv = new ContentValues();
            cv.put("extra", msg.getExtra());
            db.update("message", cv, "message_id='" + msg.getId() + "'", null);
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Sets msg_file_transfer_id on the rows with this msgId.
     */
    public void updateFileTransferId(String msgId, int id) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues cv = new ContentValues();
            cv.put("msg_file_transfer_id", id);
            db.update("message", cv, "msgId = ?", new String[]{msgId});
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }


    /**
     * Total unread incoming messages count regardless of chat
     */
    public int getUnreadIncomingCount() {
        // Stays 0 when the connection is null or the query throws.
        int res = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                // COUNT(*) always returns exactly one row, so moveToFirst succeeds and column 0
                // holds the count.
                cursor = db.rawQuery("SELECT COUNT(*) FROM message WHERE  isUnread = 1 AND isIncoming = 1", null);
                cursor.moveToFirst();
                res = cursor.getInt(0);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Counts the unread incoming rows of one chat. Returns 0 when the connection is null or the
     * query throws.
     */
    public int getUnreadCountForChat(String chatWith) {
        int res = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                cursor = db.rawQuery("SELECT COUNT(*) FROM message WHERE  isUnread = 1 AND chatWith = ? AND isIncoming = 1", new String[]{chatWith});
                cursor.moveToFirst();
                res = cursor.getInt(0);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The result is clamped at zero before it is returned.
        return (res < 0) ? 0 : res;
    }

    /**
     * Maps each conv_id to its number of unread incoming rows. Conversations with none do not
     * appear in the map.
     */
    public Map<Long, Integer> getUnreadCountsByConversation() {
        Map<Long, Integer> res = new HashMap<Long, Integer>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                // GROUP BY gives one row per conv_id, with the id in column 0 and its count in
                // column 1.
                cursor = db.rawQuery("SELECT conv_id, COUNT(1)  FROM message WHERE  isUnread = 1  AND isIncoming = 1 GROUP BY conv_id", null);
                if (cursor.moveToFirst()) {
                    do {
                        int count = cursor.getInt(1);
                        if (count > 0) {
                            res.put(cursor.getLong(0), count);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Returns preview strings for a chat's unread incoming messages, newest first.
     */
    public List<String> getUnreadPreviews(String chatWith) {
        List<String> res = new ArrayList<String>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String where = "(isUnread = 1 AND chatWith = ?" + " AND isIncoming = 1 )";
            if (db != null) {
                String order = "date DESC";
                String limit = ""+6 ;
                // Unread incoming rows of the chat, newest date first, capped at 6 rows by the
                // limit. They are appended without reversal.
                cursor = db.query("message", messageColumns, where, new String[]{chatWith}, null, null, order, limit);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage msg = cursorToMessage(cursor);
                        res.add(getMessagePreviewText(msg));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Maps a message type to a localized label, or to the message text for types not listed.
     * Example: type 19 without a GIF gives the image string, and type 6 with an audio extension
     * gives the audio string.
     */
    private String getMessagePreviewText(ZangiMessage msg) {
        String res = "";
        // The switch works on the ordinal of the message type, so these cases follow the order of
        // that enum's constants.
        int type = msg.getMsgType().ordinal();
        switch (type) {
            case 25:
                res = context.getString(AppResources.StringResources.contact_message);
                break;

            case 1:
            case 19:
                if (msg.isGif())
                    res = context.getString(AppResources.StringResources.gif_message);
                else
                    res = context.getString(AppResources.StringResources.image_message);

                break;
            case 2:
            case 20:
                res = context.getString(AppResources.StringResources.video_message);

                break;
            case 6:
            {
                ZangiFileInfo fileInfo = msg.getZangiFileInfo();
                // A file message without file info gives the empty string. No label is chosen for
                // it.
                if (fileInfo == null) {
                    return res;
                }
                // The extension type is worked out from the file type string. Only AUDIO gets its
                // own label, and every other kind falls back to the generic file string.
                FileExtensionType fileExtensionType = MediaFileUtils.getFileExtensionType(fileInfo.getFileType());
                switch (fileExtensionType) {
                    case AUDIO:
                        res = context.getString(AppResources.StringResources.audio_message);
                        break;
                    default:
                        res = context.getString(AppResources.StringResources.file_message);
                        break;
                }

                break;
            }
            case 4:
                res = context.getString(AppResources.StringResources.voice_message);
                break;
            case 3:
                res = context.getString(AppResources.StringResources.location_message);
                break;
            case 5:
                res = context.getString(AppResources.StringResources.sticker_message);
                break;
            // Text and any other type return the raw message text, which may itself be null.
            default:
                res = msg.getMsg();
                break;
        }
        return res;
    }
    /**
     * Sets isUnread to 0 on every row of the chat, incoming and outgoing alike. Returns the number
     * of rows changed, or 0 when chatWith is null or the update fails.
     */
    public int markChatAsRead(String chatWith) {
        int res = 0;
        if (chatWith == null) return res;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues cv = new ContentValues();
            cv.put("isUnread", 0);
            res = db.update("message", cv, "chatWith = ?", new String[]{chatWith});
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
        return res;
    }

    /**
     * chatWith is only checked for null here; the row is chosen by msgId alone.
     */
    public void markSeen(String chatWith, String msgId) {
        if (chatWith == null) return;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues cv = new ContentValues();
            cv.put("seen", 1);
            db.update("message", cv, "msgId = ?", new String[]{msgId});
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * As in markSeen, the chat is only checked for null, and msgId alone picks the row whose
     * seenDelivered becomes 1.
     */
    public void markSeenDelivered(String chatWith, String msgId) {
        if (chatWith == null) return;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues cv = new ContentValues();
            cv.put("seenDelivered", 1);
            db.update("message", cv, "msgId = ?", new String[]{msgId});
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Returns a chat's incoming rows whose seenDelivered flag is not 1, in ascending message_id
     * order.
     */
    public List<ZangiMessage> getUnseenDeliveredMessages(String from) {
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String where = "(isIncoming = 1 AND seenDelivered <> 1 AND " +
                    "chatWith = ?)";
            if (db != null) {
                cursor = db.query("message", messageColumns, where, new String[]{from}, null, null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return messageList;
    }

    /**
     * Returns a chat's incoming unread rows in ascending message_id order.
     */
    public List<ZangiMessage> getUnreadIncomingMessages(String from) {
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String where = "(isIncoming = 1 AND isUnread = 1 AND " +
                    "chatWith = ?)";
            if (db != null) {
                cursor = db.query("message", messageColumns, where, new String[]{from}, null, null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return messageList;
    }

    /**
     * A shorthand for findMessageByMsgId with seen set to false.
     */
    public ZangiMessage getMessageByMsgId(String msgId) {
        return findMessageByMsgId(msgId, false);
    }

    /**
     * Returns the row with this msgId, or null when msgId is null, nothing matches or the query
     * throws. If several rows match, the last one read is returned.
     */
    public ZangiMessage findMessageByMsgId(String msgId, boolean seen) {
        if (msgId == null) return null;
        Cursor cursor = null;
        ZangiMessage message = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String selection = seen ? "(msgId = ?)" : "(msgId = ?)";
            if (db == null) {
                return null;
            }
            cursor = db.query("message", messageColumns, selection, new String[]{msgId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    message = cursorToMessage(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return message;
    }

    /**
     * Finds a row by an exact match on extra. If several rows match, the last one read is
     * returned.
     */
    public ZangiMessage getMessageByExtra(String extra) {
        if (extra == null) return null;
        Cursor cursor = null;
        ZangiMessage message = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String selection = "(extra = ?)";
            if (db == null) {
                return null;
            }
            cursor = db.query("message", messageColumns, selection, new String[]{extra}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    message = cursorToMessage(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return message;
    }

    /**
     * Returns every row with a negative status, from all chats, in ascending message_id order.
     */
    public List<ZangiMessage> getPendingMessages() {
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String status = "(status <0)";
            if (db != null) {
                cursor = db.query("message", messageColumns, status, null, null, null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return messageList;
    }

    /**
     * Reads one conversation's rows through a connection the caller supplies, and returns them in
     * ascending date order. A conversation id of 0 returns null.
     */
    public List<ZangiMessage> getMessagesByConversation(long conversationId, SQLiteDatabase db) {
        if (conversationId == 0) return null;
        Cursor cursor = null;
        List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();

        // This local array hides the field of the same name and carries fewer columns. The message
        // objects built here are filled only from these columns.
        String[] messageColumns = {"message_id",
                "chatWith",
                "date",
                "msgFrom",
                "msgTo",
                "message_msg", "extra",
                "info",
                "type",
                "file_size",
                "file_duration", "msgId", "relID",
                "isDelivered", "isIncoming",
                "isUnread", "status",
                "isGroup", "seen", "seenDelivered",
                "conv_id", "msg_file_transfer_id"};
        try {
            // The id is a long, so it is placed directly into the selection text.
            String where = "(conv_id = " + conversationId + " )";
            if (db != null) {
                cursor = db.query("message", messageColumns, where, null, null, null, "date DESC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        messageList.add(0, cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return messageList;
    }

    /**
     * Rewrites the chat, sender, recipient, email and outgoing-SMS columns of the row with this
     * local id, through a connection the caller supplies.
     */
    public void updateMessageContacts(ZangiMessage msg, SQLiteDatabase db) {
        try {

            ContentValues values = new ContentValues();
            values.put("chatWith", msg.getChat());
            values.put("msgFrom", msg.getFrom());
            values.put("table_message_email", msg.getEmail());
            values.put("table_message_is_outgoing_sms",msg.isOutgoingSMS());
            values.put("msgTo", msg.getTo());
            db.update("message", values, "message_id='" + msg.getId() + "'", null);

        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Rewrites only the aspect ratio column of the row with this local id. It needs the id that an
     * insert or a read set on the message.
     */
    public void updateAspectRatio(ZangiMessage msg) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues cv = new ContentValues();
            cv.put("table_message_aspect_ratio", msg.getAspectRatio());
            db.update("message", cv, "message_id='" + msg.getId() + "'", null);
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }
}
