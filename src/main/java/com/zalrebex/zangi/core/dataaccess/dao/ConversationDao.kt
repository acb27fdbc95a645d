/*
 * Keeps the t_conversation table and an in-memory cache in step: a list loaded lazily in
 * last-update order, and a map from jid to the same Conversation objects. Lookups join each
 * conversation row with its group in t_group, its last message in message and a prefix-matched row
 * in mute_items, then fill display fields through setDisplayInfo or setGroupDisplayInfo. Load and
 * insert methods add or replace cache entries by jid. Most update methods write the row found by
 * c_conversation_id and then copy fields onto the cached object with the same jid, and the delete
 * methods drop both. Methods that take a SQLiteDatabase use the caller's handle, the rest get
 * handles from DatabaseConnections, and database failures are logged rather than thrown.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.Html
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.mute.MuteItem
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.NumberUtils
import com.zalrebex.zangi.core.util.PhoneUtils
import java.util.Date

/**
 * Every DAO below is built with this same context, which is also handed to DatabaseConnections for
 * each read or write handle.
 */
class ConversationDao(private var context: Context?) {
    private val tag: String = ConversationDao::class.java.simpleName
    /**
     * Supplies groups by id or by uid when a group has to be looked up apart from the joins.
     */
    private var groupDao: GroupDao = GroupDao(context)
    /**
     * Gives unread counts, either one query per conversation or one map covering all of them.
     */
    private var messageDao: MessageDao = MessageDao(context)
    /**
     * Loads group member lists for the lookups that fill allMembers.
     */
    private var groupMemberDao: ChatMemberDao = ChatMemberDao(context)

    /**
     * Projection used only by loadConversationWithDb, which reads t_conversation without joins;
     * the group there comes from groupDao instead.
     */
    private val columns: Array<String> = arrayOf(
        "c_conversation_id",
        "c_incomplete_text",
        "c_background",
        "c_last_message_id",
        "c_last_update_date",
        "c_group_id",
        "c_conv_pinned",
        "c_conv_pin_date",
        "is_outgoing_sms",
        "c_conversation_jid",
        "c_conversation_email",
        "c_conversation_last_message"
    )

    // Loaded from the database on first access; also fills the map by jid.
    val conversations: ArrayList<Conversation> by lazy {
        // The initializer runs on the first read of conversations, after construction has
        // finished, so conversationsMap, declared further down, is already set. Kotlin's default
        // lazy is synchronized, so concurrent first reads load once. If two rows share a jid, both
        // stay in the list but the map keeps the later one.
        loadAllConversations().also { list ->
            for (conv in list) {
                // A row with a null jid throws here; lazy then keeps no value and runs the whole
                // load again on the next read.
                conversationsMap[conv.conversationJid!!] = conv
            }
        }
    }
    /**
     * Holds the same Conversation objects as the list, keyed by conversationJid; the update
     * methods find the cached copy here.
     */
    private val conversationsMap: HashMap<String, Conversation> = HashMap()
    /**
     * Hands out the live map, so callers that change it change this DAO's cache too.
     */
    fun getConversationsMap(): HashMap<String, Conversation> = conversationsMap

    /**
     * This returns the stored row for the jid, or inserts a fresh row and returns that. It can
     * return null when the read database is unavailable or the query throws. The result replaces
     * any conversation already cached under the same jid, so it is listed once.
     */
    fun loadConversation(jid: String, email: String?, isGroup: Boolean): Conversation? {
        var conversation: Conversation? = null
        var cur: Cursor? = null

        try {
            val db = DatabaseConnections.getGroupReadDb(context)
            if (db != null) {
                // Both joins are LEFT OUTER, so a conversation with no group or no last message
                // still returns its row; the date order only matters when several rows share the
                // jid, and moveToFirst then takes the newest.
                val conversationSql = ("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
                        + " LEFT OUTER JOIN message ON c_last_message_id = message_id"
                        + " WHERE c_conversation_jid =? ORDER BY c_last_update_date DESC ")
                cur = db.rawQuery(conversationSql, arrayOf(jid))

                if (cur != null) {
                    if (cur.moveToFirst()) {
                        conversation = Conversation(cur)
                        // When the row has a group id, zangiGroup is set from GroupDao, replacing
                        // whatever Conversation(cur) put there.
                        if (conversation.groupId != null) {
                            conversation.zangiGroup = groupDao.getGroupById(conversation.groupId)
                        }
                    } else {
                        conversation = Conversation().apply {
                            this.conversationJid = jid
                            this.displayEmail = email
                            backgroundPath = ""
                        }
                        // insertConversation already adds this object to the list and the map. The
                        // code below removes that cached copy before adding it again.
                        insertConversation(conversation, isGroup)
                    }
                }
            }
        } catch (e: Exception) {
            // A failure after the row was read or inserted still leaves conversation set, and it
            // is cached below; only a null result skips the cache.
            AppLogger.logError(tag, e.message)
        } finally {
            cur?.close()
        }

        if (conversation != null) {
            val list = conversations
            conversationsMap[conversation.conversationJid!!]?.let { list.remove(it) }
            list.add(conversation)
            conversationsMap[conversation.conversationJid!!] = conversation
        }

        return conversation
    }

    /**
     * Same find-or-insert as loadConversation, but on the caller's handle and without an email: a
     * new row gets only the jid and an empty background. insertConversationWithDb does not touch
     * the cache, so the block at the end is where the result is added. With a null db nothing is
     * read and null is returned.
     */
    fun loadConversationWithDb(jid: String, isGroup: Boolean, db: SQLiteDatabase?): Conversation? {
        var conversation: Conversation? = null
        var cur: Cursor? = null

        if (db != null) {
            try {
                val selection = "(c_conversation_jid = ?)"
                // No ordering is given, so with several rows for one jid the first row the cursor
                // returns is used.
                cur = db.query(
                    "t_conversation",
                    columns,
                    selection,
                    arrayOf(jid), null, null, null
                )
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        conversation = Conversation(cur)
                        if (conversation.groupId != null) {
                            conversation.zangiGroup = groupDao.getGroupById(conversation.groupId)
                        }
                    } else {
                        conversation = Conversation().apply {
                            this.conversationJid = jid
                            backgroundPath = ""
                        }
                        insertConversationWithDb(conversation, isGroup, db)
                    }
                }
            } catch (e: Exception) {
                AppLogger.logError(tag, e.message)
            } finally {
                cur?.close()
            }
        }

        if (conversation != null) {
            val list = conversations
            conversationsMap[conversation.conversationJid!!]?.let { list.remove(it) }
            list.add(conversation)
            conversationsMap[conversation.conversationJid!!] = conversation
        }

        return conversation
    }

    /**
     * The lock is this DAO instance, so two inserts through it do not interleave. For a group, the
     * group is found with the jid as uid and its filedId becomes c_group_id; when no group
     * matches, groupId is null. The object is cached even if the write failed or threw.
     */
    @Synchronized
    fun insertConversation(conversation: Conversation?, isGroup: Boolean) {
        if (conversation == null) return

        try {
            val db = DatabaseConnections.getGroupWriteDb(context)

            if (isGroup) {
                conversation.zangiGroup = groupDao.getGroupByUid(conversation.conversationJid)
                conversation.groupId = conversation.zangiGroup?.filedId
            }

            val values = conversation.toContentValues()
            val insertId = db.insert("t_conversation", null, values)
            // SQLiteDatabase.insert returns -1 on failure, and that value then becomes
            // conversationFildId; later updates find the row by this id.
            conversation.conversationFildId = insertId

            AppLogger.logInfo("DB_INSERT_ID", "CONVERSATION_INSERT_ID$insertId")

        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }

        conversations.add(conversation)
        conversationsMap[conversation.conversationJid!!] = conversation
    }

    @Synchronized
    fun insertConversationWithDb(conversation: Conversation?, isGroup: Boolean, db: SQLiteDatabase) {
        if (conversation == null) return

        try {
            if (isGroup) {
                conversation.zangiGroup = groupDao.getGroupByUid(conversation.conversationJid)
                conversation.groupId = conversation.zangiGroup?.filedId
            }

            val values = conversation.toContentValues()
            val insertId = db.insert("t_conversation", null, values)
            conversation.conversationFildId = insertId

            AppLogger.logInfo("DB_INSERT_ID", "CONVERSATION_INSERT_ID$insertId")

        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }
    }

    /**
     * Builds the insert row. It sets neither c_conversation_id nor c_conv_pinned nor
     * c_conv_pin_date, so a new row takes the table's values for those. A null lastMessage is
     * written as an empty string, and isOutgoingSMS as 1 or 0.
     */
    private fun Conversation.toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("c_incomplete_text", incompleteText)
        values.put("c_background", backgroundPath)
        values.put("c_last_message_id", lastMessageId)
        values.put("c_last_update_date", lastUpdateDate)
        values.put("c_group_id", groupId)
        values.put("c_conversation_jid", conversationJid)
        values.put("c_conversation_email", displayEmail)
        if (lastMessage != null) {
            values.put("c_conversation_last_message", lastMessage)
        } else {
            values.put("c_conversation_last_message", "")
        }
        values.put("is_outgoing_sms", if (isOutgoingSMS) 1 else 0)
        return values
    }

    /**
     * Writes every stored field except the id to the row whose c_conversation_id equals
     * conversationFildId, then copies the fields onto the cached object with the same jid. For
     * example, fildId 7 and jid "a@x" update row 7 and the cached "a@x" entry. The result is true
     * for any non-null argument, and a failed write is only logged.
     */
    fun updateConversation(conversation: Conversation?): Boolean {
        if (conversation == null) return false

        try {
            val db = DatabaseConnections.getGroupWriteDb(context)

            val values = ContentValues()
            values.put("c_incomplete_text", conversation.incompleteText)
            values.put("c_background", conversation.backgroundPath)
            values.put("c_last_message_id", conversation.lastMessageId)
            values.put("c_last_update_date", conversation.lastUpdateDate)
            values.put("c_group_id", conversation.groupId)
            values.put("c_conversation_jid", conversation.conversationJid)
            values.put("c_conversation_email", conversation.displayEmail)
            if (conversation.lastMessage != null) {
                values.put("c_conversation_last_message", conversation.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            values.put("c_conv_pinned", conversation.isPinned)
            values.put("c_conv_pin_date", conversation.pinnedDate)
            values.put("is_outgoing_sms", if (conversation.isOutgoingSMS) 1 else 0)

            db.update(
                "t_conversation",
                values,
                "c_conversation_id='" + conversation.conversationFildId + "'",
                null
            )
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }

        // Fields are copied onto the cached object rather than replacing it, so the list and
        // anyone else holding that object see the change; lastMessageSpanable exists only in
        // memory. If nothing is cached under the jid, only the table changes.
        val cachedConv = conversationsMap[conversation.conversationJid]
        if (cachedConv != null) {
            cachedConv.incompleteText = conversation.incompleteText
            cachedConv.backgroundPath = conversation.backgroundPath
            cachedConv.lastMessageId = conversation.lastMessageId
            cachedConv.lastUpdateDate = conversation.lastUpdateDate
            cachedConv.groupId = conversation.groupId
            cachedConv.displayEmail = conversation.displayEmail
            cachedConv.lastMessage = conversation.lastMessage
            cachedConv.lastMessageSpanable = conversation.lastMessageSpanable
            cachedConv.isPinned = conversation.isPinned
            cachedConv.pinnedDate = conversation.pinnedDate
            cachedConv.isOutgoingSMS = conversation.isOutgoingSMS
        }

        return true
    }

    /**
     * The row is chosen by fildId and the cache entry by jid, and the two are not checked against
     * each other. successUpdate becomes true once update returns, even when no row matched, and
     * the cache changes whether or not the write succeeded.
     */
    fun updateIncompleteText(fildId: Long, incompleteText: String, jid: String): Boolean {
        var successUpdate = false
        try {
            val db = DatabaseConnections.getGroupWriteDb(context)
            val values = ContentValues()
            values.put("c_incomplete_text", incompleteText)
            db.update(
                "t_conversation",
                values,
                "c_conversation_id='" + fildId + "'",
                null
            )
            successUpdate = true
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }

        conversationsMap[jid]?.let {
            it.incompleteText = incompleteText
        }
        return successUpdate
    }

    /**
     * The argument is changed first: a null isPinned counts as false, and pinnedDate becomes the
     * current time when pinning and when unpinning. For example, updatePinned(conv, null) stores
     * c_conv_pinned 0 and the current time in c_conv_pin_date. Only those two columns are written.
     */
    fun updatePinned(conversation: Conversation?, isPinned: Boolean?): Boolean {
        if (conversation == null) return false
        conversation.isPinned = isPinned ?: false
        conversation.pinnedDate = System.currentTimeMillis()
        var successUpdate = false
        try {
            val db = DatabaseConnections.getGroupWriteDb(context)

            val values = ContentValues()
            values.put("c_conv_pinned", if (isPinned == true) 1 else 0)
            values.put("c_conv_pin_date", conversation.pinnedDate)

            db.update(
                "t_conversation",
                values,
                "c_conversation_id='" + conversation.conversationFildId + "'",
                null
            )

            successUpdate = true
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }

        // Only the pin fields are copied; the cached object's other fields keep their values.
        val cachedConv = conversationsMap[conversation.conversationJid]
        cachedConv?.apply {
            this.isPinned = conversation.isPinned
            pinnedDate = conversation.pinnedDate
        }

        return successUpdate
    }

    /**
     * Writes every column of toContentValues except is_outgoing_sms, on the caller's handle, and
     * leaves the pin columns and the cache untouched.
     */
    fun updateConversationFields(conversation: Conversation, db: SQLiteDatabase) {
        try {
            val values = ContentValues().apply {
                put("c_incomplete_text", conversation.incompleteText)
                put("c_background", conversation.backgroundPath)
                put("c_last_message_id", conversation.lastMessageId)
                put("c_last_update_date", conversation.lastUpdateDate)
                put("c_group_id", conversation.groupId)
                put("c_conversation_jid", conversation.conversationJid)
                put("c_conversation_email", conversation.displayEmail)
                put("c_conversation_last_message", conversation.lastMessage ?: "")
            }

            db.update(
                "t_conversation",
                values,
                "c_conversation_id='" + conversation.conversationFildId + "'",
                null
            )
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }
    }

    /**
     * Empties the table, then empties the cache even if the delete threw.
     */
    fun deleteAllConversations() {
        try {
            val db = DatabaseConnections.getGroupWriteDb(context)
            // The map is cleared along with the list below.
            db?.delete("t_conversation", null, null)
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }
        // Reading conversations here runs the lazy load if it has not run yet; the delete came
        // first, so that load reads the table after the delete and its result is then cleared.
        conversations.clear()
        conversationsMap.clear()
    }

    /**
     * Reads jids from the table, not the cache, in no set order; the list is empty when there is
     * no read handle or the query fails.
     */
    fun getConversationJids(): List<String> {
        val jids = mutableListOf<String>()
        var cur: Cursor? = null
        try {
            val db = DatabaseConnections.getGroupReadDb(context)
            if (db != null) {
                cur = db.query(
                    "t_conversation",
                    arrayOf("c_conversation_jid"),
                    null, null, null, null, null
                )

                if (cur != null && cur.moveToFirst()) {
                    do {
                        jids.add(cur.getString(cur.getColumnIndex("c_conversation_jid")))
                    } while (cur.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        } finally {
            cur?.close()
        }
        return jids
    }

    /**
     * Reads every conversation, newest update first. Conversation, ZangiMessage and MuteItem are
     * each built from the same joined row. Unread counts cost one MessageDao query per row. A row
     * without stored last-message text has that text rebuilt from the joined message and saved
     * through Engine.getInstance().getServicesR().
     */
    fun loadAllConversations(): ArrayList<Conversation> {
        val list = ArrayList<Conversation>()
        var cur: Cursor? = null
        try {
            val db = DatabaseConnections.getGroupReadDb(context)
            if (db != null) {
                val displayZip = PhoneUtils.getZipCode()
                // mute_item_strid || '%' makes LIKE match any jid that starts with the mute item's
                // id, case-insensitively for ASCII: an id "abc" matches both "abc" and "abc@x". A
                // jid matching two mute ids yields two rows and so two list entries.
                val sql = ("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
                        + " LEFT OUTER JOIN message ON c_last_message_id = message_id"
                        + " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' "
                        + " ORDER BY c_last_update_date DESC ")
                cur = db.rawQuery(sql, null)
                if (cur != null && cur.moveToFirst()) {
                    do {
                        val conv = Conversation(cur)
                        val msg = ZangiMessage(cur)
                        conv.currentMute = MuteItem(cur)
                        conv.zangiMessages = msg
                        // zangiGroup is tested as Conversation(cur) left it; this method makes no
                        // GroupDao lookup and loads no group members.
                        if (conv.zangiGroup != null) {
                            setGroupDisplayInfo(conv, displayZip, msg)
                        } else {
                            setDisplayInfo(conv, msg)
                        }
                        conv.unreadSmsCount = messageDao.getUnreadCountForChat(conv.conversationJid)
                        // The object goes into the list before its text is rebuilt; since the list
                        // holds the same object, it sees the rebuilt text.
                        list.add(conv)
                        // parseEmojisResult writes the message text with emoji markup into buffer,
                        // Html.fromHtml turns that into a spannable with SmileGetterItem as the
                        // image getter, setCentredSpan adjusts those spans, and the conversation
                        // is saved so later loads find the text.
                        if (conv.lastMessage == null || conv.lastMessage!!.isEmpty()) {
                            val buffer = StringBuilder()
                            SmileGetterItem.parseEmojisResult(msg.msg, buffer)
                            conv.lastMessage = buffer.toString()
                            conv.lastMessageSpanable = Html.fromHtml(buffer.toString(),
                                SmileGetterItem(MainApplication.getAppContext().resources, false), null)
                            SmileGetterItem.setCentredSpan(buffer, conv.lastMessageSpanable!!)
                            Engine.getInstance().getServicesR().updateConversation(conv)
                        }
                    } while (cur.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        } finally {
            cur?.close()
        }
        return list
    }

    /**
     * Same query and row handling as loadAllConversations, but unread counts come from one map
     * fetched before the query and keyed by conversationFildId; a conversation missing from the
     * map gets 0. The list is typed List<Any> and holds Conversation objects.
     */
    fun getAllConversationsWithUnreadCounts(): List<Any> {
        val list = ArrayList<Any>()
        var cur: Cursor? = null

        val unreadCountsMap = messageDao.getUnreadCountsByConversation()

        try {
            val db = DatabaseConnections.getGroupReadDb(context)
            if (db != null) {
                val displayZip = PhoneUtils.getZipCode()
                val sql = ("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
                        + " LEFT OUTER JOIN message ON c_last_message_id = message_id"
                        + " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' "
                        + " ORDER BY c_last_update_date DESC ")
                cur = db.rawQuery(sql, null)
                if (cur != null && cur.moveToFirst()) {
                    do {
                        val conv = Conversation(cur)
                        val msg = ZangiMessage(cur)
                        conv.currentMute = MuteItem(cur)
                        conv.zangiMessages = msg
                        if (conv.zangiGroup != null) {
                            setGroupDisplayInfo(conv, displayZip, msg)
                        } else {
                            setDisplayInfo(conv, msg)
                        }

                        val unreadCount = unreadCountsMap[conv.conversationFildId] ?: 0
                        conv.unreadSmsCount = unreadCount

                        list.add(conv)
                        // When the joined message has no text, lastMessage becomes an empty string
                        // with a spannable built from it, and nothing is saved; only non-empty
                        // text is parsed, centred and saved.
                        if (conv.lastMessage == null || conv.lastMessage!!.isEmpty()) {
                            val buffer = StringBuilder()
                            if (msg.msg != null && msg.msg != "") {
                                SmileGetterItem.parseEmojisResult(msg.msg, buffer)
                            }
                            conv.lastMessage = buffer.toString()
                            conv.lastMessageSpanable = Html.fromHtml(buffer.toString(),
                                SmileGetterItem(MainApplication.getAppContext().resources, false), null)
                            if (msg.msg != null && msg.msg != "") {
                                SmileGetterItem.setCentredSpan(buffer, conv.lastMessageSpanable!!)
                                Engine.getInstance().getServicesR().updateConversation(conv)
                            }
                        }
                    } while (cur.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        } finally {
            cur?.close()
        }
        return list
    }

    /**
     * Example: if stripDomain returns "15551234", it parses as a number and becomes "+15551234",
     * while "alice" stays "alice". -1 is the not-a-number marker, so "-1" also stays as it is. The
     * fixed digit string is tested with contains first and with equals second, so a longer value
     * that contains it gets neither the plus nor the renaming.
     */
    private fun setDisplayInfo(c: Conversation, z: ZangiMessage) {
        var destNum = PhoneUtils.stripDomain(c.conversationJid)
        if (NumberUtils.parseLongOrDefault(destNum, -1L) != -1L && destNum != null && !destNum.contains("12025550199")) {
            destNum = "+$destNum"
        } else if (destNum != null && destNum.equals("12025550199", ignoreCase = true)) {
            // the service number is shown as a system conversation
            destNum = "Demo Line"
            c.isSystemMessage = true
        }
        // For a one-to-one conversation the display name is the email on the joined last message.
        c.displayName = z.email
        c.displayNumber = destNum
        // When the joined message has no time, for example when the conversation has no last
        // message, the display date is left unset.
        z.time?.let { c.displayDate = Date(it) }
        c.isComplete = true
    }

    /**
     * Unlike setDisplayInfo, any non-null stripped jid gets a leading plus without a numeric
     * check; only an exact match of the fixed digit string becomes "Demo Line" and marks a system
     * message. contactExtId is set to -1, and the display name is the group's filedName.
     */
    private fun setGroupDisplayInfo(c: Conversation, @Suppress("UNUSED_PARAMETER") displayZip: String, z: ZangiMessage?) {
        var destNum = PhoneUtils.stripDomain(c.conversationJid)
        if (destNum != null && destNum.equals("12025550199", ignoreCase = true)) {
            destNum = "Demo Line"
            c.isSystemMessage = true
        } else if (destNum != null) {
            destNum = "+$destNum"
        }
        val gName = c.zangiGroup?.filedName
        c.contactExtId = -1
        c.displayName = gName
        c.displayNumber = destNum
        if (z != null) {
            // A null message time leaves the display date unset, just like setDisplayInfo.
            z.time?.let { c.displayDate = Date(it) }
        }
        c.isComplete = true
    }

    /**
     * The INNER JOIN keeps only conversations whose c_group_id matches a t_group row. There is no
     * mute join and no unread count, and nothing is cached. Members are loaded with one
     * ChatMemberDao query per row.
     */
    fun getGroupConversations(): List<Conversation> {
        val list = ArrayList<Conversation>()
        var cur: Cursor? = null
        try {
            val db = DatabaseConnections.getGroupReadDb(context)
            if (db != null) {
                val z = PhoneUtils.getZipCode()
                val sql_group = ("SELECT * FROM t_conversation INNER JOIN t_group ON c_group_id = g_group_id"
                        + " LEFT JOIN message ON c_last_message_id = message_id"
                        + " ORDER BY c_last_update_date DESC")
                cur = db.rawQuery(sql_group, null)
                if (cur != null && cur.moveToFirst()) {
                    do {
                        val conv = Conversation(cur)
                        val msg = ZangiMessage(cur)
                        // The message is attached only when it has an id, but the display info
                        // below is still computed from it.
                        if (msg.msgId != null) {
                            conv.zangiMessages = msg
                        }
                        if (conv.zangiGroup != null) {
                            conv.zangiGroup?.allMembers = groupMemberDao.getMembersByGroupId(conv.groupId)
                            setGroupDisplayInfo(conv, z, msg)
                        } else {
                            setDisplayInfo(conv, msg)
                        }
                        list.add(conv)
                    } while (cur.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        } finally {
            cur?.close()
        }
        return list
    }

    /**
     * A null jid does nothing. The row is deleted by jid, then the cached object under that jid is
     * removed from the list and, through the map's values view, from the map.
     */
    fun deleteConversation(conversationJid: String?) {
        if (conversationJid == null) return

        try {
            val db = DatabaseConnections.getGroupWriteDb(context)
            db?.delete("t_conversation",
                "c_conversation_jid = ?",
                arrayOf(conversationJid))

        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }

        // When the jid is not cached, conversation is null and neither removal finds anything.
        val conversation = conversationsMap[conversationJid]
        conversations.remove(conversation)
        conversationsMap.values.remove(conversation)
    }

    /**
     * Builds a fresh object from the table rather than returning the cached one, and does not
     * cache it. The loop visits every joined row, so when several mute ids match, conv is built
     * from the last row. The result is null for a null jid, when no row matches, or when the read
     * fails.
     */
    fun getConversationByJid(jid: String?): Conversation? {
        if (jid == null) return null

        var conv: Conversation? = null
        var cur: Cursor? = null
        try {
            val db = DatabaseConnections.getGroupReadDb(context)
            if (db != null) {
                val z = PhoneUtils.getZipCode()
                val sql = ("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
                        + " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' "
                        + " LEFT OUTER JOIN message ON c_last_message_id = message_id"
                        + " WHERE c_conversation_jid =?")
                cur = db.rawQuery(sql, arrayOf(jid))
                if (cur != null && cur.moveToFirst()) {
                    do {
                        conv = Conversation(cur)
                        val msg = ZangiMessage(cur)
                        conv.zangiMessages = msg
                        conv.currentMute = MuteItem(cur)
                        if (conv.zangiGroup != null) {
                            conv.zangiGroup?.allMembers = groupMemberDao.getMembersByGroupId(conv.groupId)
                            setGroupDisplayInfo(conv, z, msg)
                        } else {
                            setDisplayInfo(conv, msg)
                        }
                        conv.unreadSmsCount = messageDao.getUnreadCountForChat(jid)
                    } while (cur.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        } finally {
            cur?.close()
        }
        return conv
    }

    /**
     * The id is put into the SQL text; a null id produces "= null", which matches no row, so the
     * result is null.
     */
    fun getConversationById(id: Long?): Conversation? {
        var conv: Conversation? = null
        var cur: Cursor? = null
        try {
            val db = DatabaseConnections.getGroupReadDb(context)
            if (db != null) {
                val z = PhoneUtils.getZipCode()
                val sql = ("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
                        + " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' "
                        + " LEFT OUTER JOIN message ON c_last_message_id = message_id"
                        + " WHERE c_conversation_id =" + id)
                cur = db.rawQuery(sql, null)
                if (cur != null && cur.moveToFirst()) {
                    do {
                        conv = Conversation(cur)
                        val msg = ZangiMessage(cur)
                        // A message whose type ordinal is 15 is not attached as zangiMessages, but
                        // the display methods below still read it.
                        if (msg.msgType.ordinal != 15) {
                            conv.zangiMessages = msg
                        }
                        conv.currentMute = MuteItem(cur)
                        if (conv.zangiGroup != null) {
                            conv.zangiGroup?.allMembers = groupMemberDao.getMembersByGroupId(conv.groupId)
                            setGroupDisplayInfo(conv, z, msg)
                        } else {
                            setDisplayInfo(conv, msg)
                        }
                        conv.unreadSmsCount = messageDao.getUnreadCountForChat(conv.conversationJid)
                    } while (cur.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        } finally {
            cur?.close()
        }
        return conv
    }

    /**
     * Same query as loadAllConversations on the caller's handle, but it also loads group members,
     * does not rebuild missing last-message text and leaves the cache alone. A null db yields an
     * empty list.
     */
    fun getAllConversationsFromDb(db: SQLiteDatabase?): List<Conversation> {
        val list = ArrayList<Conversation>()
        var cur: Cursor? = null
        if (db != null) {
            try {
                val displayZip = PhoneUtils.getZipCode()
                val sql = ("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
                        + " LEFT OUTER JOIN message ON c_last_message_id = message_id"
                        + " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' "
                        + " ORDER BY c_last_update_date DESC ")
                cur = db.rawQuery(sql, null)
                if (cur != null && cur.moveToFirst()) {
                    do {
                        val conv = Conversation(cur)
                        val msg = ZangiMessage(cur)
                        conv.currentMute = MuteItem(cur)
                        conv.zangiMessages = msg
                        if (conv.zangiGroup != null) {
                            conv.zangiGroup?.allMembers = groupMemberDao.getMembersByGroupId(conv.groupId)
                            setGroupDisplayInfo(conv, displayZip, msg)
                        } else {
                            setDisplayInfo(conv, msg)
                        }
                        conv.unreadSmsCount = messageDao.getUnreadCountForChat(conv.conversationJid)
                        list.add(conv)
                    } while (cur.moveToNext())
                }
            } catch (e: Exception) {
                AppLogger.logError(tag, e.message)
            } finally {
                cur?.close()
            }
        }
        return list
    }

    /**
     * Same columns and cache copying as updateConversation, written through the caller's handle;
     * the result is true for any non-null argument.
     */
    fun updateConversationInDb(conversation: Conversation?, _db: SQLiteDatabase): Boolean {
        if (conversation == null) return false

        try {
            val values = ContentValues()
            values.put("c_incomplete_text", conversation.incompleteText)
            values.put("c_background", conversation.backgroundPath)
            values.put("c_last_message_id", conversation.lastMessageId)
            values.put("c_last_update_date", conversation.lastUpdateDate)
            values.put("c_group_id", conversation.groupId)
            values.put("c_conversation_jid", conversation.conversationJid)
            values.put("c_conversation_email", conversation.displayEmail)
            if (conversation.lastMessage != null) {
                values.put("c_conversation_last_message", conversation.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            values.put("c_conv_pinned", conversation.isPinned)
            values.put("c_conv_pin_date", conversation.pinnedDate)
            values.put("is_outgoing_sms", if (conversation.isOutgoingSMS) 1 else 0)

            _db.update(
                "t_conversation",
                values,
                "c_conversation_id='" + conversation.conversationFildId + "'",
                null
            )
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }

        val cachedConv = conversationsMap[conversation.conversationJid]
        if (cachedConv != null) {
            cachedConv.incompleteText = conversation.incompleteText
            cachedConv.backgroundPath = conversation.backgroundPath
            cachedConv.lastMessageId = conversation.lastMessageId
            cachedConv.lastUpdateDate = conversation.lastUpdateDate
            cachedConv.groupId = conversation.groupId
            cachedConv.displayEmail = conversation.displayEmail
            cachedConv.lastMessage = conversation.lastMessage
            cachedConv.lastMessageSpanable = conversation.lastMessageSpanable
            cachedConv.isPinned = conversation.isPinned
            cachedConv.pinnedDate = conversation.pinnedDate
            cachedConv.isOutgoingSMS = conversation.isOutgoingSMS
        }

        return true
    }

    /**
     * Returns the id of every row stored under the jid, smallest first, so more than one id means
     * several rows share that jid. The list is empty when db is null, no row matches, or the query
     * fails.
     */
    fun getConversationIds(jid: String, db: SQLiteDatabase?): List<Long> {
        val list = ArrayList<Long>()
        var cur: Cursor? = null
        if (db != null) {
            try {
                val sql = "SELECT * FROM t_conversation WHERE c_conversation_jid = ? ORDER BY c_conversation_id ASC "
                cur = db.rawQuery(sql, arrayOf(jid))
                if (cur != null && cur.moveToFirst()) {
                    do {
                        list.add(cur.getLong(cur.getColumnIndex("c_conversation_id")))
                    } while (cur.moveToNext())
                }
            } catch (e: Exception) {
                AppLogger.logError(tag, e.message)
            } finally {
                cur?.close()
            }
        }
        return list
    }

    /**
     * Writes only c_conversation_last_message, as an empty string for null, to the row at
     * conversationFildId. The cached copy takes both lastMessage and lastMessageId, though the id
     * column is not written here. The result is true for any non-null argument.
     */
    fun updateLastMessage(conversation: Conversation?): Boolean {
        if (conversation == null) return false
        try {
            val db = DatabaseConnections.getGroupWriteDb(context)

            val values = ContentValues()
            if (conversation.lastMessage != null) {
                values.put("c_conversation_last_message", conversation.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            db.update(
                "t_conversation",
                values,
                "c_conversation_id='" + conversation.conversationFildId + "'",
                null
            )
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }

        val cachedConv = conversationsMap[conversation.conversationJid]
        if (cachedConv != null) {
            cachedConv.lastMessage = conversation.lastMessage
            cachedConv.lastMessageId = conversation.lastMessageId
        }

        return true
    }
}
