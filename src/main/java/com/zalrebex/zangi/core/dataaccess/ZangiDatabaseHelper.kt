/*
 * Builds and migrates the app's SQLite schema through SQLiteOpenHelper. onCreate makes every table
 * in its current layout for a new file, and onUpgrade runs versioned steps from the stored version
 * up to 61. Both paths share the table builders, while isFieldExist2 and addColumnIfMissing guard
 * column additions so a step can meet a schema that already has the column. Some steps also call
 * Engine services, shared preferences and files, passing the open database handle so data
 * migrations work on the database being upgraded. The companion keeps one helper in instance,
 * which close() clears and getInstance rebuilds after moving an older database file to the current
 * name.
 */
package com.zalrebex.zangi.core.dataaccess

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.core.util.ZangiFileUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.TreeMap

/**
 * The file name is PhoneUtils.getDisplayNameOrDefault plus ".db", with no cursor factory. Version
 * 61 is what SQLiteOpenHelper compares with the version stored in the file to choose between
 * onCreate and onUpgrade.
 */
class ZangiDatabaseHelper(context: Context) : SQLiteOpenHelper(context, PhoneUtils.getDisplayNameOrDefault("zangi") + ".db", null, 61) {

    /**
     * Old message layout kept under its renamed name, so a fresh schema has the same tables as one
     * upgraded past version 21. UNIQUE (msgId) rejects a second row with the same msgId.
     */
    private fun createZibilConversationsTable(pSQLiteDatabase: SQLiteDatabase?) {
        pSQLiteDatabase?.execSQL("CREATE TABLE zibil_conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,date INT,chatWith TEXT,msgFrom TEXT,msgTo TEXT,message TEXT,extra TEXT,info TEXT,type INT,file_size INT,file_duration INT,isUnread INT,status INT,isIncoming INT,isGroup INT,isDelivered INT,seen INT,seenDelivered INT, UNIQUE (msgId) );")
    }

    /**
     * The id is a TEXT primary key, so each security_key_id has at most one row; the two BLOB
     * columns hold raw bytes. Called from onCreate and from the version 52 step.
     */
    private fun createSecurityKeyTable2(pSQLiteDatabase: SQLiteDatabase?) {
        AppLogger.logDebug(tag, "createSecurityKeyTable()")
        pSQLiteDatabase?.execSQL("CREATE TABLE security_key (security_key_id TEXT PRIMARY KEY , security_key_rec_data_length INTEGER, security_key_o_key_public BLOB, security_key_record_data BLOB );")
    }

    /**
     * One row per TEXT id, with a status that starts at 0 when no value is given. Also re-run at
     * version 55 when isFieldExist2 cannot find the id column.
     */
    private fun createEnd2EndSubscriptionTable2(pSQLiteDatabase: SQLiteDatabase?) {
        AppLogger.logDebug(tag, "createEnd2EndSubscriptionTable()")
        pSQLiteDatabase?.execSQL("CREATE TABLE end_to_end_subscription (end_to_end_subscription_id TEXT PRIMARY KEY , end_to_end_subscription_status INT DEFAULT 0 );")
    }

    /**
     * Shifts every positive status up by one, for example 2 becomes 3, while rows with status 0 or
     * below keep their value. Used only by the version 32 step.
     */
    private fun incrementMessageStatus(pSQLiteDatabase: SQLiteDatabase?) {
        pSQLiteDatabase?.execSQL("UPDATE message SET status = status + 1 WHERE status>0")
    }

    /**
     * The order of the two updates matters. Run as written, a role of 0 becomes 2 and a role of 3
     * becomes 0. Swapped, rows that started at 3 would first become 0 and then 2.
     */
    private fun fixChatMemberRoles(pSQLiteDatabase: SQLiteDatabase?) {
        pSQLiteDatabase?.execSQL("UPDATE t_chat_members SET m_memberrole = 2 WHERE m_memberrole=0")
        pSQLiteDatabase?.execSQL("UPDATE t_chat_members SET m_memberrole = 0 WHERE m_memberrole=3")
    }

    /**
     * IF NOT EXISTS lets the version 41 step call this on a database that already has gif_Table.
     * Columns named here are then skipped by the addColumnIfMissing calls at versions 42 and 43.
     */
    private fun createGifTable(pSQLiteDatabase: SQLiteDatabase?) {
        pSQLiteDatabase?.execSQL("CREATE TABLE IF NOT EXISTS gif_Table (gif_id TEXT, gif_path TEXT, gif_thumb_path TEXT, gif_time BIGINT, gif_height INT, gif_width INT );")
    }

    override fun close() {
        // Clearing instance after closing makes the next getInstance build a new helper instead of
        // handing back a closed one.
        super.close()
        instance = null
    }

    /**
     * Runs only for a database file with no stored version, so every table is built here in its
     * latest shape and onUpgrade is not called for it. The settings table is made first, inside
     * this method, because it is not built by any helper below.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase?) {

        sqLiteDatabase?.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);")
        createZibilConversationsTable(sqLiteDatabase)
        createRecentsTable(sqLiteDatabase)
        createNumbersTable(sqLiteDatabase)
        createContactsTable(sqLiteDatabase)
        createBucketTables(sqLiteDatabase)
        createBlockedNumbersTable(sqLiteDatabase)
        createUserProfileTable2(sqLiteDatabase)
        createGifTable(sqLiteDatabase)
        createMessageTable(sqLiteDatabase)
        createConversationTable(sqLiteDatabase)
        createGroupTable(sqLiteDatabase)
        createChatMembersTable(sqLiteDatabase)
        createMessageLinkTable2(sqLiteDatabase)
        createMuteItemsTable(sqLiteDatabase)
        createMessageLiveDurationTable(sqLiteDatabase)
        createTCSizeTable(sqLiteDatabase)
        createMessageInfoTable(sqLiteDatabase)
        createSecurityKeyTable2(sqLiteDatabase)
        createEnd2EndSubscriptionTable2(sqLiteDatabase)
        createMemberConfigurationTable(sqLiteDatabase)
        createVirtualNetworkTable(sqLiteDatabase)

        // IF NOT EXISTS lets these two statements run after createContactsTable and
        // createNumbersTable have already made indexes with the same names.
        sqLiteDatabase?.execSQL("CREATE INDEX IF NOT EXISTS contacts_name_idx ON contacts (name)")
        sqLiteDatabase?.execSQL("CREATE INDEX IF NOT EXISTS numbers_contact_id_idx ON numbers (contact_id)")

        // createMessageTable's statement has no relID column, so the column is added here. The
        // check keeps the ALTER from failing if it is already present.
        if (!isFieldExist2(sqLiteDatabase, "message", "relID")) {
            sqLiteDatabase?.execSQL("ALTER TABLE message ADD COLUMN relID TEXT")
        }
        // Built after the other tables. The version 25 step creates the same table for upgraded
        // files.
        createMessageStatusTable2(sqLiteDatabase)
        AppLogger.logInfo(tag, "Tables created")
    }

    /**
     * SQLiteOpenHelper calls this inside one transaction when the stored version is below 61. Each
     * block runs when oldVersion is below its number, so steps accumulate in order. For example,
     * oldVersion 55 runs the blocks for 56, 57, 58, 59 and 61. Versions 35, 38, 40 and 60 have no
     * block. If a step throws, the database changes roll back and the stored version stays. File
     * renames and preference writes done on the way are not undone.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        AppLogger.logInfo(tag, "Upgrade sqlite to newVersion=" + newVersion)


        if (oldVersion < 4) {
            // Stores false under AppConstants.syncDoneKey through servicesH. Steps 5, 13 and 18
            // repeat this write.
            Engine.getInstance().servicesH.putBoolean(AppConstants.syncDoneKey, false, true)
            sqLiteDatabase?.execSQL("ALTER TABLE contacts ADD COLUMN name_prefix TEXT")
            sqLiteDatabase?.execSQL("ALTER TABLE contacts ADD COLUMN name_suffix TEXT")
            sqLiteDatabase?.execSQL("ALTER TABLE contacts ADD COLUMN name_middle TEXT")
            AppLogger.logInfo(tag, "Upgrade sqlite to version 4")
        }

        if (oldVersion < 5) {
            Engine.getInstance().servicesH.putBoolean(AppConstants.syncDoneKey, false, true)
            AppLogger.logInfo(tag, "Upgrade sqlite to version 5")
        }

        if (oldVersion < 6) {
            sqLiteDatabase?.execSQL("CREATE INDEX indexextId ON contacts(extId);")
            AppLogger.logInfo(tag, "Upgrade sqlite to version 6")
        }

        if (oldVersion < 7) {
            // Renames the old background file only when it exists. The new name comes from the
            // same getDisplayNameOrDefault call used for the database file.
            val oldFileName = ChatDataService.backgroundsDir + "customBackground.jpg"
            val fromFile = File(oldFileName)
            if (fromFile.exists()) {
                val newFileName = PhoneUtils.getDisplayNameOrDefault("customBackground") + ".jpg"
                fromFile.renameTo(File(ChatDataService.backgroundsDir + newFileName))
            }

            // Copies values from servicesH into servicesR preferences, using the defaults shown
            // when servicesH has no value.
            val switchToLeftVal = Engine.getInstance().servicesH.getString("DEFAULT_BACKGROUND_PATH", "bg01.jpg")
            Engine.getInstance().servicesR.setPreference("DEFAULT_BACKGROUND_PATH", switchToLeftVal)

            val onlineStatus = Engine.getInstance().servicesH.getBoolean("SHOW_ONLINE_STATUS", true)
            Engine.getInstance().servicesR.setPreference("SHOW_ONLINE_STATUS", onlineStatus.toString())

            // These rows land in the settings table, so later code can read the values from the
            // database instead of servicesH.
            insertSetting(AppConstants.switchToLeftKey, Engine.getInstance().servicesH.getBoolean(AppConstants.switchToLeftKey, false).toString(), sqLiteDatabase)
            insertSetting(AppConstants.quickChatEnableKey, Engine.getInstance().servicesH.getBoolean(AppConstants.quickChatEnableKey, false).toString(), sqLiteDatabase)
            insertSetting("SHOW_TYPING", Engine.getInstance().servicesH.getBoolean("SHOW_TYPING", true).toString(), sqLiteDatabase)
            insertSetting("SHOW_ONLINE_STATUS", Engine.getInstance().servicesH.getBoolean("SHOW_ONLINE_STATUS", true).toString(), sqLiteDatabase)

            // A sync is treated as done when the flag says so, or when servicesR.loadContacts
            // returns at least one contact. For example, flag false with 3 contacts stores "true".
            var isSyncDone = Engine.getInstance().servicesH.getBoolean(AppConstants.syncDoneKey, false)
            if (!isSyncDone) {
                isSyncDone = Engine.getInstance().servicesR.loadContacts().size > 0
            }
            insertSetting(AppConstants.syncDoneKey, isSyncDone.toString(), sqLiteDatabase)
        }


        // Plain ALTER without a check. Before version 21 the messages are in conversations.
        if (oldVersion < 11) {
            // Added columns start as NULL in existing rows, so updateSeenFlags then sets both to 1
            // on every row.
            sqLiteDatabase?.execSQL("ALTER TABLE conversations ADD COLUMN seen INT")
            sqLiteDatabase?.execSQL("ALTER TABLE conversations ADD COLUMN seenDelivered INT")
            updateSeenFlags(sqLiteDatabase)
        }

        if (oldVersion < 12) {
            createBucketTables(sqLiteDatabase)
            // Runs while messages still live in conversations; the version 21 step later renames
            // that table.
            updateOldStickerValues(sqLiteDatabase)
            // The settings key is a primary key, so if the version 7 step already inserted this
            // key, this insert is rejected and the earlier value stays.
            insertSetting(AppConstants.syncDoneKey, false.toString(), sqLiteDatabase)
            sqLiteDatabase?.execSQL("ALTER TABLE contacts ADD COLUMN zangi INT");
        }

        if (oldVersion < 13) {
            Engine.getInstance().servicesH.putBoolean(AppConstants.syncDoneKey, false, true)
        }

        if (oldVersion < 14) {
            sqLiteDatabase?.execSQL("ALTER TABLE conversations ADD COLUMN file_duration INT")
        }

        if (oldVersion < 15) {
            createBlockedNumbersTable(sqLiteDatabase)
        }

        if (oldVersion < 16) {
            Engine.getInstance().servicesR.setPreference("DEFAULT_BACKGROUND_PATH", "a006.jpg")
            // Writes null under a fixed key through servicesH. The version 17, 27 and 31 steps
            // repeat the same write.
            Engine.getInstance().servicesH.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }

        if (oldVersion < 17) {
            Engine.getInstance().servicesH.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }

        AppLogger.logError(tag, "PROF_ILE oldVersion = " + oldVersion)


        if (oldVersion < 18) {
            AppLogger.logError(tag, "PROF_ILE createUserProfileTable()")
            createUserProfileTable2(sqLiteDatabase)
            sqLiteDatabase?.execSQL("ALTER TABLE contacts ADD COLUMN contact_pp_uri TEXT")
            Engine.getInstance().servicesH.putBoolean(AppConstants.syncDoneKey, false, true)
            Engine.getInstance().servicesC.onError(ZangiFileUtils.getBackgroundsBucketDestination())
        }

        if (oldVersion < 19) {
            Engine.getInstance().servicesC.onError(ZangiFileUtils.getBackgroundsBucketDestination())
            // Mode 0 is Context.MODE_PRIVATE. commit() writes the removal synchronously before the
            // upgrade goes on.
            val db = MainApplication.getContext().getSharedPreferences(AppConstants.hashMapFromPreferenceKey, 0)
            db.edit().remove(AppConstants.hashMapInPreferenceKey).commit()
        }

        if (oldVersion < 20) {
            sqLiteDatabase?.execSQL("ALTER TABLE recents ADD COLUMN call_traffic INT DEFAULT -1")
        }


        if (oldVersion < 21) {
            // Renaming keeps the old rows under zibil_conversations while the new conversation,
            // group, member and message tables are built. message must exist before the copy loop
            // below writes into it.
            sqLiteDatabase?.execSQL("ALTER TABLE conversations RENAME TO zibil_conversations;")
            createConversationTable(sqLiteDatabase)
            createGroupTable(sqLiteDatabase)
            createChatMembersTable(sqLiteDatabase)
            createMessageTable(sqLiteDatabase)

            // Each item that servicesR.getMessagesInDatabase returns is written with
            // saveMessageInDb through the same handle. Afterwards all rows of zibil_conversations
            // are deleted, but the empty table remains.
            for (item in Engine.getInstance().servicesR.getMessagesInDatabase(sqLiteDatabase)) {
                Engine.getInstance().servicesR.saveMessageInDb(item, sqLiteDatabase)
            }
            sqLiteDatabase?.delete("zibil_conversations", null, null);
            createMessageLinkTable2(sqLiteDatabase)
            createMuteItemsTable(sqLiteDatabase)
            sqLiteDatabase?.execSQL("ALTER TABLE recents ADD COLUMN call_id TEXT")
            // Copies each row's id into call_id. Because id is an autoincrement primary key, every
            // call_id is distinct, so the unique index on the next line can be created.
            sqLiteDatabase?.execSQL("UPDATE recents SET call_id=id")
            sqLiteDatabase?.execSQL("CREATE UNIQUE INDEX call_id_idx ON recents(call_id)")
        }

        if (oldVersion < 22) {
            // The message table built at version 21 already has this column, so the check skips
            // the ALTER in that case.
            if (!isFieldExist2(sqLiteDatabase, "message", "msg_file_transfer_id")) {
                sqLiteDatabase?.execSQL("ALTER TABLE message ADD COLUMN msg_file_transfer_id INT DEFAULT -1");
            }
        }

        if (oldVersion < 23) {
            // createBucketTables already includes both columns, so these checks only add them to
            // bucket tables built by an earlier layout.
            if (!isFieldExist2(sqLiteDatabase, "bucket", "is_for_info")) {
                sqLiteDatabase?.execSQL("ALTER TABLE bucket ADD COLUMN is_for_info INT DEFAULT 0");
            }

            if (!isFieldExist2(sqLiteDatabase, "bucket", "is_sticker_seen")) {
                sqLiteDatabase?.execSQL("ALTER TABLE bucket ADD COLUMN is_sticker_seen INT DEFAULT 1");
            }
        }

        if (oldVersion < 24) {
            val contentValues = ContentValues();
            // Passing null as the where clause sets c_incomplete_text to an empty string on every
            // row of t_conversation.
            contentValues.put("c_incomplete_text", "")
            sqLiteDatabase?.update("t_conversation", contentValues, null, null)
            addColumnIfMissing(sqLiteDatabase, "message", "relID", DbColumnType.DBSTRING)
        }

        if (oldVersion < 25) {
            createMessageStatusTable2(sqLiteDatabase)
        }

        if (oldVersion < 26) {
            addColumnIfMissing(sqLiteDatabase, "t_conversation", "c_conv_pinned", DbColumnType.DBINT_DEFAULT)
            addColumnIfMissing(sqLiteDatabase, "t_conversation", "c_conv_pin_date", DbColumnType.DBBIGINT_DEFAULT)
        }

        // Stays empty unless the version 27 step runs. With oldVersion 27 or 28, only the second
        // migrateConversations pass feeds the duplicate check.
        var strippedConversations: List<Conversation> = emptyList()
        if (oldVersion < 27) {
            // The conversations stripped here are checked for duplicates at version 29.
            strippedConversations = migrateConversations(sqLiteDatabase);
            Engine.getInstance().servicesH.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }

        if (oldVersion < 28) {
            addColumnIfMissing(sqLiteDatabase, "message", "message_edit", DbColumnType.DBINT_DEFAULT)
        }

        // migrateConversations runs a second time here. The conversations whose jid it or version
        // 27 stripped are checked for duplicates.
        if (oldVersion < 29) {
            // Both lists are joined, so a conversation returned by both passes is checked twice.
            // Each check removes at most one row for its jid.
            deleteDuplicateConversations(sqLiteDatabase, strippedConversations + migrateConversations(sqLiteDatabase));
        }
        if (oldVersion < 30) {
            addColumnIfMissing(sqLiteDatabase, "message", "msg_byte_data", DbColumnType.DBBLOB_DEFAULT)
        }

        if (oldVersion < 31) {
            Engine.getInstance().servicesH.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }

        if (oldVersion < 32) {
            addColumnIfMissing(sqLiteDatabase, "message", "msg_calulation_info", DbColumnType.DBINT);
            addColumnIfMissing(sqLiteDatabase, "message", "reply_message_id", DbColumnType.DBINT);
            createMessageInfoTable(sqLiteDatabase)
            // Must run in the same step as the column and table additions, since an upgrade passes
            // version 32 once and does not run this step again.
            incrementMessageStatus(sqLiteDatabase)
        }

        if (oldVersion < 33) {
            createMessageLiveDurationTable(sqLiteDatabase)
            addColumnIfMissing(sqLiteDatabase, "message", "msg_Live_duration", DbColumnType.DBINT);
        }

        if (oldVersion < 34) {
            createTCSizeTable(sqLiteDatabase)
        }

        if (oldVersion < 36) {
            addColumnIfMissing(sqLiteDatabase, "message", "need_to_download", DbColumnType.DBINT)
        }

        if (oldVersion < 37) {
            addColumnIfMissing(sqLiteDatabase, "message", "table_message_aspect_ratio", DbColumnType.DBINT)
        }

        if (oldVersion < 39) {
            addColumnIfMissing(sqLiteDatabase, "message", "table_message_image_url", DbColumnType.DBSTRING)
        }

        if (oldVersion < 41) {
            createGifTable(sqLiteDatabase)
            addColumnIfMissing(sqLiteDatabase, "message", "ext", DbColumnType.DBSTRING)
        }

        if (oldVersion < 42) {
            addColumnIfMissing(sqLiteDatabase, "gif_Table", "gif_path", DbColumnType.DBSTRING);
            addColumnIfMissing(sqLiteDatabase, "gif_Table", "gif_thumb_path", DbColumnType.DBSTRING);
        }

        if (oldVersion < 43) {
            addColumnIfMissing(sqLiteDatabase, "gif_Table", "gif_height", DbColumnType.DBSTRING);
        }

        if (oldVersion < 44) {
            addColumnIfMissing(sqLiteDatabase, "numbers", "display_email", DbColumnType.DBSTRING);
        }

        if (oldVersion < 45) {
            addColumnIfMissing(sqLiteDatabase, "message", "table_message_email", DbColumnType.DBSTRING)
        }

        if (oldVersion < 46) {
            addColumnIfMissing(sqLiteDatabase, "recents", "email", DbColumnType.DBSTRING);
        }

        if (oldVersion < 47) {
            addColumnIfMissing(sqLiteDatabase, "t_conversation", "c_conversation_email", DbColumnType.DBSTRING)
        }

        if (oldVersion < 48) {
            addColumnIfMissing(sqLiteDatabase, "t_chat_members", "m_chatemail", DbColumnType.DBSTRING)
        }

        if (oldVersion < 49) {
            addColumnIfMissing(sqLiteDatabase, "t_c_size", "t_c_voice_size", DbColumnType.DBINT)
        }

        if (oldVersion < 50) {
            addColumnIfMissing(sqLiteDatabase, "contacts", "favorite", DbColumnType.DBINT)
        }

        if (oldVersion < 51) {
            addColumnIfMissing(sqLiteDatabase, "t_conversation", "is_outgoing_sms", DbColumnType.DBINT)
            addColumnIfMissing(sqLiteDatabase, "message", "table_message_is_outgoing_sms", DbColumnType.DBINT)
        }

        if (oldVersion < 52) {
            addColumnIfMissing(sqLiteDatabase, "message", "table_message_encrypt_message", DbColumnType.DBSTRING);
            addColumnIfMissing(sqLiteDatabase, "message", "table_message_encrypt_info", DbColumnType.DBSTRING);
            addColumnIfMissing(sqLiteDatabase, "message", "table_message_remote_path", DbColumnType.DBSTRING);
            addColumnIfMissing(sqLiteDatabase, "message", "table_message_encrypt_thumb", DbColumnType.DBINT);
            // The DbColumnType passed here decides the SQL type text that addColumnIfMissing
            // appends, whatever the column name suggests.
            addColumnIfMissing(sqLiteDatabase, "message", "table_message_resend_count", DbColumnType.DBBLOB_DEFAULT);
            addColumnIfMissing(sqLiteDatabase, "message", "e2e_encrypt_info", DbColumnType.DBINT);
            createSecurityKeyTable2(sqLiteDatabase)
            createEnd2EndSubscriptionTable2(sqLiteDatabase)
        }


        if (oldVersion < 53) {
            addColumnIfMissing(sqLiteDatabase, "t_conversation", "c_conversation_last_message", DbColumnType.DBSTRING);
        }

        if (oldVersion < 54) {
            addColumnIfMissing(sqLiteDatabase, "message", "table_message_reset", DbColumnType.DBINT);
        }

        if (oldVersion < 55) {
            addColumnIfMissing(sqLiteDatabase, "message", "table_message_exist_key", DbColumnType.DBINT)
            // If end_to_end_subscription is missing, the SELECT inside isFieldExist2 throws and it
            // returns false, so the table is created here.
            if (!isFieldExist2(sqLiteDatabase, "end_to_end_subscription", "end_to_end_subscription_id")) {
                createEnd2EndSubscriptionTable2(sqLiteDatabase)
            }
        }

        if (oldVersion < 56) {
            sqLiteDatabase?.execSQL("CREATE INDEX IF NOT EXISTS contacts_name_idx ON contacts (name)")
            sqLiteDatabase?.execSQL("CREATE INDEX IF NOT EXISTS numbers_contact_id_idx ON numbers (contact_id)")
        }

        if (oldVersion < 57) {
            createMemberConfigurationTable(sqLiteDatabase)
            addColumnIfMissing(sqLiteDatabase, "t_group", "g_configuration_id", DbColumnType.DBINT);
            addColumnIfMissing(sqLiteDatabase, "t_chat_members", "m_member_configuration_id", DbColumnType.DBINT);
            // Runs after the configuration column is added, so existing members keep their rows
            // while their roles are remapped.
            fixChatMemberRoles(sqLiteDatabase)
        }

        if (oldVersion < 58) {
            createVirtualNetworkTable(sqLiteDatabase)
            // The table must exist before loadVirtualNetworks inserts into it. The list is read
            // from the settings table, which already holds the data.
            loadVirtualNetworks(sqLiteDatabase)
        }

        if (oldVersion < 59) {
            if (!isFieldExist2(sqLiteDatabase, "recents", "network_id")) {
                sqLiteDatabase?.execSQL("ALTER TABLE recents ADD COLUMN network_id INT DEFAULT 0")
            }
            if (!isFieldExist2(sqLiteDatabase, "recents", "network_call_name")) {
                sqLiteDatabase?.execSQL("ALTER TABLE recents ADD COLUMN network_call_name TEXT")
            }
        }

        if (oldVersion < 61) {
            addColumnIfMissing(sqLiteDatabase, "recents", "recent_back_termination", DbColumnType.DBINT_DEFAULT);
            addColumnIfMissing(sqLiteDatabase, "numbers", "is_syncProfile", DbColumnType.DBBIGINT);
            addColumnIfMissing(sqLiteDatabase, "t_group", "g_syncProfile", DbColumnType.DBBIGINT);
        }
    }



    /**
     * Adds a column only when isFieldExist2 does not find it. This lets a migration step run again
     * on a schema that already has the column, such as one built by onCreate. The type text comes
     * from DbColumnType.getSqlType.
     */
    fun addColumnIfMissing(sqLiteDatabase: SQLiteDatabase?, tableName: String?, columnName: String, type: DbColumnType) {
        // isFieldExist2 also returns false when the table itself is missing. In that case the
        // ALTER fails and the exception leaves this method.
        if (!isFieldExist2(sqLiteDatabase, tableName, columnName)) {
            sqLiteDatabase?.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + DbColumnType.getSqlType(type))
        }
    }

    private fun createBucketTables(pSQLiteDatabase: SQLiteDatabase?) {
        // Plain CREATE TABLE statements, so calling this a second time on a database that already
        // has bucket fails. onCreate and the version 12 step each call it once for a given file.
        pSQLiteDatabase?.execSQL("CREATE TABLE bucket (id INTEGER PRIMARY KEY AUTOINCREMENT, key INT , title TEXT, path TEXT, downloaded INT , fake INT, show INT, sort_id INT, is_sticker_seen INT DEFAULT 1, is_for_info INT DEFAULT 0);")
        pSQLiteDatabase?.execSQL("CREATE TABLE bucket_images (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, title TEXT, path TEXT );")
        pSQLiteDatabase?.execSQL("CREATE TABLE bucket_box (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, row_count INT, column_count INT );")
        pSQLiteDatabase?.execSQL("CREATE TABLE box_images (box_id INT, image_id INT, x_count INT, y_count INT, x_position INT, y_position INT, file_path TEXT );")
    }

    fun updateOldStickerValues(pSQLiteDatabase: SQLiteDatabase?) {
        AppLogger.logError(ZangiDatabaseHelper.tag, "!!!!!Update old stickers to new numeric values")
        // TreeMap walks the keys in alphabetical order. Each key is updated on its own, so their
        // order does not change the result.
        val map = TreeMap<String, String>()

        map.put("yes", "1000_1000")
        map.put("zangi", "1000_1001")
        map.put("no", "1000_1002")

        map.put("sheep", "1000_1019")
        map.put("worm_apple", "1000_1008")
        map.put("scul", "1000_1024")
        map.put("cat", "1000_1023")
        map.put("cactoos", "1000_1003")

        map.put("iceman", "1000_1017")
        map.put("ok", "1000_1004")
        map.put("hahaha", "1000_1030")
        map.put("wtf", "1000_1015")
        map.put("wow", "1000_1005")

        map.put("great", "1000_1018")
        map.put("of", "1000_1010")
        map.put("crash", "1000_1033")
        map.put("hello", "1000_1012")
        map.put("bye", "1000_1014")
        map.put("thanku", "1000_1013")

        map.put("callme", "1000_1011")
        map.put("beer", "1000_1027")
        map.put("lips", "1000_1034")
        map.put("hearts", "1000_1009")

        map.put("box", "1000_1026")
        map.put("flower_stik", "1000_1016")
        map.put("clock", "1000_1029")
        map.put("cup", "1000_1028")

        val keys = map.navigableKeySet()
        for (key in keys) {
            try {
                val `val` = map[key]
                // The key is placed inside quotes in the where clause. This works because every
                // key here is a fixed literal without quote characters.
                val selection = "info='" + key + "'"
                val cv = ContentValues()
                cv.put("info", `val`)
                // Targets the old conversations table, which still holds messages at version 12.
                // Rows whose info matches no key are left as they are.
                pSQLiteDatabase?.update("conversations", cv, selection, null)
            } catch (ex: Exception) {
                // The catch is inside the loop, so a failure on one key is logged and the
                // remaining keys are still tried.
                AppLogger.logError(ZangiDatabaseHelper.tag, "!!!!!Can't update conversation func_updateOldStickerValues")
                AppLogger.logError(ZangiDatabaseHelper.tag, key)
            }

        }
    }

    private fun createBlockedNumbersTable(pSQLiteDatabase: SQLiteDatabase?) {
        pSQLiteDatabase?.execSQL("CREATE TABLE blocked_numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, ext_field TEXT );")
    }

    private fun createGroupTable(pSQLiteDatabase: SQLiteDatabase?) {
        // g_configuration_id and g_syncProfile are part of this layout. The version 57 and 61
        // steps add them only to groups tables built earlier.
        pSQLiteDatabase?.execSQL("CREATE TABLE t_group (g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, g_name TEXT, g_uid TEXT, g_state INT, g_status TEXT, g_members TEXT, g_avatar TEXT, g_configuration_id INT, g_syncProfile INT, g_type INT);")
    }

    private fun createChatMembersTable(pSQLiteDatabase: SQLiteDatabase?) {
        // m_memberrole holds the values that fixChatMemberRoles remaps during the version 57 step.
        pSQLiteDatabase?.execSQL("CREATE TABLE t_chat_members (m_id INTEGER PRIMARY KEY AUTOINCREMENT, m_chatjid TEXT, m_chatemail TEXT, m_member_group_id BIGINT, m_member_chat_uid TEXT,m_memberrole INT,m_member_configuration_id INT,m_memberjid TEXT);")
    }

    private fun createConversationTable(pSQLiteDatabase: SQLiteDatabase?) {
        // c_conversation_jid is the value migrateConversations rewrites and
        // deleteDuplicateConversations looks up. c_conv_pinned and is_outgoing_sms default to 0.
        pSQLiteDatabase?.execSQL("CREATE TABLE t_conversation (c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " c_background TEXT," +
                " c_incomplete_text TEXT," +
                " c_last_message_id BIGINT,c_last_update_date BIGINT,c_conversation_jid TEXT,c_conversation_email TEXT,c_conversation_last_message TEXT,c_conv_pinned INT DEFAULT 0,is_outgoing_sms INT DEFAULT 0,c_conv_pin_date BIGINT,c_group_id BIGINT);")
    }

    private fun createMessageTable(pSQLiteDatabase: SQLiteDatabase?) {
        // UNIQUE (msgId) makes a second insert with the same msgId fail. relID is not in this
        // statement; onCreate and the version 24 step add it with ALTER.
        pSQLiteDatabase?.execSQL("CREATE TABLE message (message_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,date INT,chatWith TEXT,msgFrom TEXT,msgTo TEXT,message_msg TEXT," +
                "extra TEXT," +
                "info TEXT," +
                "type INT," +
                "message_edit INT DEFAULT 0," +
                "file_size INT," +
                "file_duration INT," +
                "isUnread INT," +
                "status INT," +
                "isIncoming INT," +
                "isGroup INT," +
                "isDelivered INT," +
                "seen INT," +
                "seenDelivered INT, " +
                "conv_id BIGINT, " +
                "msg_file_transfer_id INT DEFAULT -1, " +
                "msg_byte_data BLOB DEFAULT NULL, " +
                "msg_calulation_info INT, " +
                "msg_Live_duration INT, " +
                "reply_message_id INT, " +
                "ext TEXT, " +
                "need_to_download INT DEFAULT 0, " +
                "table_message_aspect_ratio INT, " +
                "table_message_image_url TEXT, " +
                "table_message_is_outgoing_sms INT DEFAULT 0, " +
                "table_message_email TEXT," +
                "table_message_encrypt_thumb BLOB DEFAULT NULL, " +
                "table_message_encrypt_info TEXT, " +
                "table_message_remote_path TEXT, " +
                "table_message_encrypt_message TEXT, " +
                "table_message_resend_count INT, " +
                "table_message_reset INT, " +
                "table_message_exist_key INT, " +
                "e2e_encrypt_info INT, " +
                "UNIQUE (msgId) );")
    }

    private fun createMessageInfoTable(pSQLiteDatabase: SQLiteDatabase?) {
        // The info columns default to -1, not 0, when no value is given.
        pSQLiteDatabase?.execSQL("CREATE TABLE message_info (messageInfo_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "zangiMessageInfo_hasLink INT DEFAULT -1," +
                "zangiMessage_id TEXT," +
                "zangiMessageInfo_width INT DEFAULT -1," +
                "zangimessageInfo_lWidth INT DEFAULT -1," +
                "zangiMessageInfo_hasSmile INT DEFAULT -1);")
    }

    private fun createMessageLiveDurationTable(pSQLiteDatabase: SQLiteDatabase?) {
        pSQLiteDatabase?.execSQL("CREATE TABLE message_live_duration (message_live_duration_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "message_live_duration_msg_id TEXT," +
                "message_live_duration_time INT DEFAULT 0);")
    }

    private fun createTCSizeTable(pSQLiteDatabase: SQLiteDatabase?) {
        // Each size column defaults to 0. t_c_voice_size is also added by the version 49 step for
        // tables built before it was part of this statement.
        pSQLiteDatabase?.execSQL("CREATE TABLE t_c_size (t_c_size_field_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "t_c_size_jid TEXT," +
                "t_c_images_size INT DEFAULT 0," +
                "t_c_videos_size INT DEFAULT 0," +
                "t_c_files_size INT DEFAULT 0," +
                "t_c_voice_size INT DEFAULT 0);")
    }

    private fun createMessageStatusTable2(pSQLiteDatabase: SQLiteDatabase?) {
        AppLogger.logInfo(tag, "createMessageStatusTable()")
        // This table has no primary key or unique constraint, so duplicate status rows are
        // allowed.
        pSQLiteDatabase?.execSQL("CREATE TABLE t_msg_status (" +
                "t_msg_status_conv_jid TEXT," +
                "t_msg_status_msg_id TEXT," +
                "t_msg_status_msg_status INT," +
                "t_msg_status_time INT," +
                "t_msg_status_user_id TEXT" +
                " );")
    }

    private fun createMessageLinkTable2(pSQLiteDatabase: SQLiteDatabase?) {
        AppLogger.logInfo(tag, "createMessageLinkTable()")
        // No key or unique constraint, so one message id can have several link rows.
        // table_links_uri_status defaults to 0.
        pSQLiteDatabase?.execSQL("CREATE TABLE table_links (" +
                "table_links_msg_id TEXT , " +
                "table_links_conv_jid TEXT , " +
                "table_links_uri TEXT, " +
                "table_links_uri_status INT DEFAULT 0 , " +
                "table_links_title TEXT, " +
                "table_links_description TEXT, " +
                "table_links_image_name TEXT " +
                ");")
    }

    private fun createContactsTable(pSQLiteDatabase: SQLiteDatabase?) {
        // IF NOT EXISTS covers the table, but the index statement that follows has no such guard.
        // It fails if contacts_name_idx already exists.
        pSQLiteDatabase?.execSQL("CREATE TABLE IF NOT EXISTS contacts (id INT, extId INT, name TEXT, firstName TEXT, lastName TEXT, name_prefix TEXT, name_suffix TEXT, name_middle TEXT, modifyDate INT ,status INT, contact_pp_uri TEXT, zangi INT, favorite INT, version INT);")
        pSQLiteDatabase?.execSQL("CREATE INDEX contacts_name_idx ON contacts (name)")
    }

    private fun createNumbersTable(pSQLiteDatabase: SQLiteDatabase?) {
        // numbers_contact_id_idx indexes contact_id, the column that ties each number row to a
        // contact row.
        pSQLiteDatabase?.execSQL("CREATE TABLE numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, display_number TEXT, display_email TEXT, e164number TEXT, label TEXT, contact_id INT, is_zangi INT, is_favorite INT, is_syncProfile INT);")
        pSQLiteDatabase?.execSQL("CREATE INDEX numbers_contact_id_idx ON numbers (contact_id)")
    }

    private fun createRecentsTable(pSQLiteDatabase: SQLiteDatabase?) {
        // call_id TEXT UNIQUE gives new databases the uniqueness that the version 21 step sets up
        // with a separate index.
        pSQLiteDatabase?.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, status INT, startTime BIGINT, endTime BIGINT, e164number TEXT, number TEXT, email TEXT, call_traffic INT DEFAULT -1, call_id TEXT UNIQUE, network_id INT, recent_back_termination INT DEFAULT 0, network_call_name TEXT);")
    }

    private fun createMuteItemsTable(pSQLiteDatabase: SQLiteDatabase?) {
        // mute_item_strid is UNIQUE, so one string id can have only one mute row.
        pSQLiteDatabase?.execSQL("CREATE TABLE mute_items (mute_id INTEGER PRIMARY KEY AUTOINCREMENT, mute_item_strid TEXT UNIQUE, mute_item_convid INT, mute_item_znumid INT, mute_type INT, mute_time INT, mute_delta INT);")
    }

    private fun createUserProfileTable2(pSQLiteDatabase: SQLiteDatabase?) {
        AppLogger.logInfo(tag, "PROF_ILE createUserProfileTable()")
        pSQLiteDatabase?.execSQL("CREATE TABLE user_profile (" +
                "id INTEGER PRIMARY KEY , " +
                "first_name TEXT, " +
                "last_name TEXT, " +
                "photo_hash TEXT, " +
                "profile_state INT, " +
                "cont_extid INT" +
                " );")
    }

    private fun createMemberConfigurationTable(pSQLiteDatabase: SQLiteDatabase?) {
        AppLogger.logDebug(tag, "createSecurityKeyTable()")
        // The group and member ids are stored as TEXT here, while t_group.g_configuration_id is an
        // INT column.
        pSQLiteDatabase?.execSQL("CREATE TABLE t_member_configuration (t_m_c_id INTEGER PRIMARY KEY AUTOINCREMENT, t_m_c_add_member INT, t_m_c_admin_state INT, t_m_c_edit_name INT, t_m_c_edit_photo INT, t_m_c_group_id TEXT, t_m_c_member_id TEXT );")
    }

    private fun createVirtualNetworkTable(pSQLiteDatabase: SQLiteDatabase?) {
        AppLogger.logDebug(tag, "createSecurityKeyTable()")
        pSQLiteDatabase?.execSQL("CREATE TABLE t_virtual_network (" +
                "t_v_n_id INTEGER PRIMARY KEY, " +
                "t_v_n_nikname TEXT, " +
                "t_v_n_label TEXT, " +
                "t_v_n_callname TEXT" +
                " );")
    }

    // Entry of the virtual network list kept as JSON in the settings table
    class VirtualNetworkRecord {
        /**
         * Gson fills these properties by reflection, so the private setters do not block parsing.
         * With Gson's default naming, the JSON keys must match these property names.
         */
        var callName: String? = null
            private set
        var label: String? = null
            private set
        var networkId: Long? = null
            private set
        var nickname: String? = null
            private set
    }

    // Copies the virtual network list from the settings table into t_virtual_network
    private fun loadVirtualNetworks(pSQLiteDatabase: SQLiteDatabase?) {
        var jsonList: String? = null
        var cursor: Cursor? = null
        val columns = arrayOf("key", "value")
        try {
            // key is the settings primary key, so at most one row matches. The loop keeps the
            // value of the last row read.
            cursor = pSQLiteDatabase?.query("settings", columns, "key='com.pcglobalco.bingotelapp.VIRTUAL_NETWORK_LIST'", null, null, null, null)
            if (cursor != null && cursor!!.moveToFirst()) {
                do {
                    jsonList = cursor!!.getString(cursor!!.getColumnIndex("value"))
                } while (cursor!!.moveToNext())
            }
        } catch (ex: Exception) {
            AppLogger.logError(ZangiDatabaseHelper.tag, ex.message)
        } finally {
            if (cursor != null && !cursor!!.isClosed) {
                cursor!!.close()
            }
        }
        // A null or empty value means nothing is inserted. The Gson parse is outside the try
        // block, so malformed JSON throws out of this method and out of onUpgrade.
        if (jsonList != null && jsonList!!.length > 0) {
            val vnListType = object : TypeToken<ArrayList<VirtualNetworkRecord>>() {}.type
            val tmpList: List<VirtualNetworkRecord>? = Gson().fromJson<List<VirtualNetworkRecord>>(jsonList, vnListType)
            val vnList = ArrayList<VirtualNetwork>()
            if (tmpList != null) {
                for (item in tmpList!!) {
                    // Each parsed record becomes a VirtualNetwork, whose fields then fill one row
                    // per network.
                    vnList.add(VirtualNetwork(item.networkId, item.nickname, item.label, item.callName))
                }
            }
            for (item in vnList) {
                val row = ContentValues()
                row.put("t_v_n_id", item.networkId)
                row.put("t_v_n_nikname", item.nickname)
                row.put("t_v_n_label", item.label)
                row.put("t_v_n_callname", item.callName)
                // When two records share a networkId, the primary key rejects the second insert.
                // SQLiteDatabase.insert returns -1 for it, and the loop goes on.
                pSQLiteDatabase?.insert("t_virtual_network", null, row)
            }
        }
    }

    /**
     * Writes one key/value row into settings. Because key is the primary key, inserting an
     * existing key is rejected and the stored value is not replaced. The table must already exist,
     * as it does once onCreate has run.
     */
    fun insertSetting(key: String?, value: String?, pSQLiteDatabase: SQLiteDatabase?) {
        AppLogger.logError(ZangiDatabaseHelper.tag, "!!!!!Insert setting key=" + key + " value" + value)
        try {
            val cv = ContentValues()
            cv.put("key", key)
            cv.put("value", value)
            pSQLiteDatabase?.insert("settings", null, cv)
        } catch (ex: Exception) {
            AppLogger.logError(ZangiDatabaseHelper.tag, "!!!!!Can't insert settings")
            AppLogger.logError(ZangiDatabaseHelper.tag, ex.message)
        }

    }

    /**
     * Sets seen and seenDelivered to 1 on every row of the old conversations table. Used only by
     * the version 11 step, right after those columns are added.
     */
    fun updateSeenFlags(pSQLiteDatabase: SQLiteDatabase?) {
        AppLogger.logError(ZangiDatabaseHelper.tag, "!!!!!Update conversation table for seen functionality")
        try {
            val cv = ContentValues()
            cv.put("seen", 1)
            cv.put("seenDelivered", 1)
            pSQLiteDatabase?.update("conversations", cv, null, null)
        } catch (ex: Exception) {
            AppLogger.logError(ZangiDatabaseHelper.tag, "!!!!!Can't update conversation")
            AppLogger.logError(ZangiDatabaseHelper.tag, ex.message)
        }

    }

    /**
     * Reads the column names of a one-row SELECT. Cursor column names are available even when the
     * table has no rows, so an empty table still gives a correct answer. Returns false when the
     * column is absent, when the table does not exist (rawQuery throws), or when the database is
     * null (the null assertion throws). All of these are caught and logged.
     */
    fun isFieldExist2(pSQLiteDatabase: SQLiteDatabase?, tableName: String?, fieldName: String?): Boolean {
        var isExist = false
        var res: Cursor? = null
        try {
            res = pSQLiteDatabase?.rawQuery("SELECT * from $tableName limit 1", null)
            val columnIndex = res!!.getColumnIndex(fieldName)
            isExist = columnIndex != -1
        } catch (e: Exception) {
            AppLogger.logError(ZangiDatabaseHelper.tag, "isFieldExist() e = $e")
        } finally {
            res?.close()
        }
        AppLogger.logInfo(ZangiDatabaseHelper.tag, "tableName = $tableName fieldName = $fieldName isFieldExist()  = $isExist")
        return isExist
    }

    private fun deleteDuplicateConversations(pSQLiteDatabase: SQLiteDatabase?, conversationList : List<Conversation>) {
        try {
            for (item in conversationList) {
                // servicesR.getConversationIds returns every t_conversation id that has this jid,
                // using the handle of the database being upgraded.
                val conversationIdList = Engine.getInstance().servicesR.getConversationIds(item.conversationJid, pSQLiteDatabase)

                if (conversationIdList.size > 1) {
                    // Deletes only the first id in the returned list, so a jid with two rows is
                    // left with one. The whole loop sits in one try block, so an exception stops
                    // the checks for the remaining conversations.
                    pSQLiteDatabase?.delete("t_conversation", "c_conversation_id = '" + conversationIdList.get(0) + "'", null);
                }
            }
        } catch (ex: Exception) {
            AppLogger.logError(ZangiDatabaseHelper.tag, ex.message)
        }
    }

    /**
     * Rewrites each conversation whose jid contains "@" to the value PhoneUtils.stripDomain
     * returns for it, then returns those conversations. Conversations without "@" are left alone
     * and not returned. If an exception occurs, the list holds only the conversations finished
     * before it.
     */
    private fun migrateConversations(pSQLiteDatabase: SQLiteDatabase?): List<Conversation> {

        val moddified = mutableListOf<Conversation>();
        try {
            val conversations = Engine.getInstance().servicesR.getConversations(pSQLiteDatabase)
            for (item in conversations) {
                val jid = item.conversationJid
                if (jid != null && jid.contains("@")) {
                    val msgIds = Engine.getInstance().servicesR.getMessagesByConvId(item.conversationFildId, pSQLiteDatabase)
                    val norm = PhoneUtils.stripDomain(jid)
                    for (itemMsg in msgIds) {
                        // The peer's address is in from for incoming messages and in to for
                        // outgoing ones. chat is set in both cases, so each message points at the
                        // stripped jid.
                        if (itemMsg.isIncoming) {
                            itemMsg.chat = norm
                            itemMsg.from = norm
                        } else {
                            itemMsg.chat = norm
                            itemMsg.to = norm
                        }
                        Engine.getInstance().servicesR.updateMessage(itemMsg, pSQLiteDatabase)
                    }
                    item.conversationJid = norm
                    // The message updates come before the conversation is saved with its new jid.
                    // The returned item carries the stripped jid that deleteDuplicateConversations
                    // looks up.
                    Engine.getInstance().servicesR.saveConversationInDb(item, pSQLiteDatabase)
                    moddified.add(item)
                }
            }
        } catch (ex: Exception) {
            AppLogger.logError(ZangiDatabaseHelper.tag, ex.message)
            AppLogger.logError(ZangiDatabaseHelper.tag, ex.toString())
        }

        return moddified
    }

    /**
     * Holds the log tag and the single kept helper that getInstance returns and close() clears.
     * Neither is guarded by a lock.
     */
    companion object DatabaseHolder {
        private val tag = ZangiDatabaseHelper::class.java.canonicalName
        private var instance: ZangiDatabaseHelper? = null

        fun getInstance(context: Context): ZangiDatabaseHelper? {
            if (instance == null) {
                // The current database name can differ from the fixed default name. The block
                // below renames an existing file with the default name so its data is kept under
                // the current name. Nothing is renamed when a file with the current name already
                // exists, or when both names are the same.
                val newDbFile = context.getDatabasePath(PhoneUtils.getDisplayNameOrDefault("zangi") + ".db")
                val appDbFile = context.getDatabasePath("zangi.db")
                if (appDbFile.exists()) {
                    AppLogger.logInfo(tag, "!!!!!App.db exist " + (appDbFile.exists()))
                    if (!newDbFile.exists()) {
                        AppLogger.logError(tag, "!!!!!newDbFile.getName " + newDbFile.name)
                        AppLogger.logInfo(tag, "!!!!!App.db exist " + (newDbFile.exists()))
                        appDbFile.renameTo(newDbFile)
                    }
                }
                if (PhoneUtils.getDisplayNameOrDefault("zangi") != "zangi") {
                    instance = ZangiDatabaseHelper(context)
                } else {
                    ZangiDatabaseHelper(context)
                }
            }
            return instance
        }

        /**
         * Returns what Context.deleteDatabase reports. Any exception is swallowed and leaves the
         * result false.
         */
        fun deleteDatabase(_context: Context, name: String): Boolean {
            var deleted = false
            try {
                deleted = _context.deleteDatabase(name)
            } catch (ex: Exception) {
            }

            return deleted
        }
    }
}
