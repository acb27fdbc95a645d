// Pending: the first photo arrives and its download runs to the media scan (after the status-3 update), but the check "status 3 and a non-empty file" did not hold within 30 s (two runs, loaded machine): not diagnosed.
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** A received photo in the open chat, as ChatMediaTest sets it up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaPendingTest {

    private static final String PEER = "37491000002";

    @Before
    public void setUp() {
        ChatMediaTest.standIns();
    }

    @After
    public void tearDown() {
        ChatMediaTest.close();
    }

    /**
     * E5/E17: with auto-download on, a received photo downloads; with it off (low data usage), it waits for a tap,
     * shows progress, and a cancel stops it.
     */
    @Test
    public void aReceivedPhotoDownloadsAutomaticallyOrByTapAndCanBeCancelled() throws Exception {
        ChatMediaTest.signIn(SignedInEngine.ME); // ME has an account and keys on the server
        Engine peer = ChatMediaTest.signIn(PEER);
        String first = ChatMediaTest.photoFromThePeer(peer, "first.jpg");
        String second = ChatMediaTest.photoFromThePeer(peer, "second.jpg");
        String firstId = new JSONObject(first).getString("msgId");
        String secondId = new JSONObject(second).getString("msgId");

        Engine me = ChatMediaTest.signIn(SignedInEngine.ME);
        ChatFragment chat = ChatMediaTest.openChatWith(PEER);
        ChatMediaTest.deliver(first);
        assertTrue(SignedInEngine.within(30000, () -> {
            ZangiMessage got = me.getStorageService().getMessageById(firstId);
            return got != null && got.getMsgStatus() == 3 && new File(got.getFilePath()).length() > 0;
        }));

        // E17: auto-download off: the low data usage setting, for Wi-Fi and for cellular
        Intent settings = new Intent(me.getContext(), com.zalrebex.zangi.screens.BaseFragmentActivity.class).putExtra(
                com.zalrebex.zangi.screens.BaseFragmentActivity.FRAGMENT_NAME, com.zalrebex.zangi.screens.settings.more.settings.LowDataUsageFragment.class);
        Activity lowData = Robolectric.buildActivity(com.zalrebex.zangi.screens.BaseFragmentActivity.class, settings).setup().get();
        lowData.findViewById(com.pcglobalco.bingotelapp.R.id.switch_wi_fi).performClick();
        lowData.findViewById(com.pcglobalco.bingotelapp.R.id.switch_cellular).performClick();
        ChatMediaTest.deliver(second);
        assertTrue(SignedInEngine.within(30000, () -> ChatMediaTest.shown(chat, secondId) != null && ChatMediaTest.shown(chat, secondId).getMsgStatus() <= -5
                && ChatMediaTest.row(chat.recyclerView, secondId) != null));
        assertFalse(new File(me.getStorageService().getMessageById(secondId).getFilePath() + "").length() > 0);

        // a tap on the photo downloads it, with progress and a cancel button while it runs
        ChatMediaTest.row(chat.recyclerView, secondId).getMediaImage().performClick();
        assertTrue(SignedInEngine.within(30000, () -> ChatMediaTest.shown(chat, secondId).getFileTransferId() > 0
                && ChatMediaTest.row(chat.recyclerView, secondId).getCancelMediaButton().getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, ChatMediaTest.row(chat.recyclerView, secondId).getMediaProgressBar().getVisibility());
        ChatMediaTest.row(chat.recyclerView, secondId).getCancelMediaButton().performClick();
        assertTrue(SignedInEngine.within(30000, () -> me.getStorageService().getMessageById(secondId).getMsgStatus() == -5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-5, me.getStorageService().getMessageById(secondId).getMsgStatus());

        // tapped again, it downloads to the end
        ChatMediaTest.row(chat.recyclerView, secondId).getMediaImage().performClick();
        assertTrue(SignedInEngine.within(30000, () -> me.getStorageService().getMessageById(secondId).getMsgStatus() == 3));
        assertNotNull(me.getStorageService().getMessageById(secondId).getFilePath());
    }
}
