/*
 * Checks the per-user database that the signed-in fixture opens: its file name, its version and
 * its tables on a fresh install, and two upgrade paths made by setting the stored version back and
 * reopening. Each test signs in through SignedInEngine.install, and tearDown's uninstall closes
 * the helper and the group connections. The upgrade tests reshape the fresh schema into an older
 * one by dropping later tables and creating old ones. upgradedFrom then reopens the file, so the
 * helper's upgrade steps run against it.
 */
package com.zalrebex.zangi.core.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseConnections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZangiDatabaseHelperTest {

    @After
    public void tearDown() {
        // Runs even after a failed assertion, so a test that stops part-way still closes its
        // database before the next one signs in.
        SignedInEngine.uninstall();
    }

    @Test
    public void signedInUserGetsADatabaseNamedByNumberWithAllTables() {
        SignedInEngine.install();
        // The group write connection comes from the helper for the signed-in number; its path
        // ending in ME.db shows the file is named by the number.
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(RuntimeEnvironment.getApplication());
        assertTrue(db.getPath().endsWith(SignedInEngine.ME + ".db"));
        // 61 is the version a fresh database is created at, and the upgrade tests expect the same
        // version after upgrading.
        assertEquals(61, db.getVersion());

        List<String> tables = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        // Passing tables.toString() as the message prints the tables that do exist when one is
        // missing; containsAll lets extra tables pass.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("settings", "zibil_conversations", "recents",
                "numbers", "contacts", "bucket", "blocked_numbers", "user_profile", "gif_Table", "message",
                "t_conversation", "t_group", "t_chat_members", "table_links", "mute_items",
                "message_live_duration", "t_c_size", "message_info", "security_key", "end_to_end_subscription",
                "t_member_configuration", "t_virtual_network", "t_msg_status")));
        // The query fails if the message table has no relID column, so it checks the column too; a
        // new database holds no messages, hence 0.
        try (Cursor c = db.rawQuery("SELECT relID FROM message", null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** The database opened again after its stored version is set back to version, as a phone that last ran that version opens it. */
    private static SQLiteDatabase upgradedFrom(SQLiteDatabase db, int version) {
        Context app = RuntimeEnvironment.getApplication();
        // Only the stored version is set back; the tables stay as the caller left them, and the
        // reopen must bring them to version 61.
        db.setVersion(version);
        ZangiDatabaseHelper.DatabaseHolder.getInstance(app).close();
        DatabaseConnections.closeGroupDbs();
        SQLiteDatabase upgraded = DatabaseConnections.getGroupWriteDb(app);
        assertEquals(61, upgraded.getVersion());
        return upgraded;
    }

    /** A database that version 26 left, with a chat stored both with its domain and without it, comes up to date with the chat once. */
    @Test
    public void anOldDatabaseIsUpgradedKeepingEachChatOnce() {
        SignedInEngine.install();
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(app);
        // Drops the tables that version 26 did not have yet, so the upgrade steps after 26 find
        // them missing and have to create them.
        for (String later : Arrays.asList("message_info", "message_live_duration", "t_c_size", "security_key",
                "end_to_end_subscription", "t_member_configuration", "t_virtual_network")) {
            db.execSQL("DROP TABLE " + later);
        }
        // One chat stored twice, once as the bare number and once with its domain; after the
        // upgrade only the bare-number row may remain.
        for (String jid : Arrays.asList("37491000002", "37491000002@msg.hawkstream.com")) {
            ContentValues chat = new ContentValues();
            chat.put("c_conversation_jid", jid);
            chat.put("c_last_update_date", 1L);
            db.insert("t_conversation", null, chat);
        }

        db = upgradedFrom(db, 26);
        try (Cursor c = db.rawQuery("SELECT c_conversation_jid FROM t_conversation", null)) {
            // A duplicate left behind would make the count 2, and a row kept under the domain form
            // would fail the next check.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("37491000002", c.getString(0));
        }
    }

    /** A database that version 10 left, its messages still in the conversations table, comes up to date with them (an old sticker under its number). */
    @Test
    public void aDatabaseFromBeforeTheMessageTableIsUpgradedWithItsMessages() {
        SignedInEngine.install();
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(app);
        // Drops every table newer than version 10, including recents and contacts, which are then
        // created again below in their older shape.
        for (String later : Arrays.asList("zibil_conversations", "message", "t_conversation", "t_group", "t_chat_members",
                "table_links", "mute_items", "t_msg_status", "message_info", "message_live_duration", "t_c_size",
                "security_key", "end_to_end_subscription", "t_member_configuration", "t_virtual_network",
                "blocked_numbers", "user_profile", "bucket", "bucket_images", "bucket_box", "box_images", "recents", "contacts")) {
            db.execSQL("DROP TABLE " + later);
        }
        // The old conversations table with a unique msgId; the upgrade is expected to move its
        // rows into the message table.
        db.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, date INT, chatWith TEXT, msgFrom TEXT,"
                + " msgTo TEXT, message TEXT, extra TEXT, info TEXT, type INT, file_size INT, isUnread INT, status INT, isIncoming INT,"
                + " isGroup INT, isDelivered INT, UNIQUE (msgId))");
        db.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, status INT, startTime BIGINT, endTime BIGINT, e164number TEXT, number TEXT)");
        db.execSQL("CREATE TABLE contacts (id INT, extId INT, name TEXT, firstName TEXT, lastName TEXT, name_prefix TEXT,"
                + " name_suffix TEXT, name_middle TEXT, modifyDate INT, status INT)");
        // One incoming text message whose info column holds "yes".
        ContentValues hello = new ContentValues();
        hello.put("msgId", "old1");
        hello.put("date", 1L);
        hello.put("chatWith", "37491000002");
        hello.put("msgFrom", "37491000002");
        hello.put("message", "hello");
        hello.put("info", "yes");
        hello.put("type", 0);
        hello.put("isIncoming", 1);
        db.insert("conversations", null, hello);

        db = upgradedFrom(db, 10);
        // message_msg carries the old message text across; info is expected to hold a value the
        // upgrade writes, not the stored "yes".
        try (Cursor c = db.rawQuery("SELECT message_msg, info FROM message WHERE msgId = ?", new String[]{"old1"})) {
            assertTrue(c.moveToFirst());
            assertEquals("hello", c.getString(0));
            assertEquals("1000_1000", c.getString(1));
        }
    }

    @Test
    public void withoutSignedInUserNoDatabaseIsKept() {
        SignedInEngine.install();
        // Clearing all settings removes the stored user, and after that the holder gives no helper
        // at all.
        Engine.getInstance().getConfigurationService().clearAll();
        assertNull(ZangiDatabaseHelper.DatabaseHolder.getInstance(RuntimeEnvironment.getApplication()));
    }
}
