package com.zalrebex.zangi.core.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        SignedInEngine.uninstall();
    }

    @Test
    public void signedInUserGetsADatabaseNamedByNumberWithAllTables() {
        SignedInEngine.install();
        // The database file is named after the signed-in number.
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(RuntimeEnvironment.getApplication());
        assertTrue(db.getPath().endsWith(SignedInEngine.ME + ".db"));
        // The schema version; a new version of the schema means changing this number.
        assertEquals(61, db.getVersion());

        List<String> tables = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        // containsAll lets extra tables pass; the message shows which tables were found.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("settings", "zibil_conversations", "recents",
                "numbers", "contacts", "bucket", "blocked_numbers", "user_profile", "gif_Table", "message",
                "t_conversation", "t_group", "t_chat_members", "table_links", "mute_items",
                "message_live_duration", "t_c_size", "message_info", "security_key", "end_to_end_subscription",
                "t_member_configuration", "t_virtual_network", "t_msg_status")));
        // The query fails if message has no relID column; the new database holds no messages.
        try (Cursor c = db.rawQuery("SELECT relID FROM message", null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void withoutSignedInUserNoDatabaseIsKept() {
        SignedInEngine.install();
        // Clearing the settings removes the signed-in user, which is what makes the holder return
        // null.
        Engine.getInstance().getConfigurationService().clearAll();
        assertNull(ZangiDatabaseHelper.DatabaseHolder.getInstance(RuntimeEnvironment.getApplication()));
    }
}
