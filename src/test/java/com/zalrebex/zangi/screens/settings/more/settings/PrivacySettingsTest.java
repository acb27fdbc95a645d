package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.engine.EngineStandIn;

/**
 * The privacy settings with a registered engine, in a JVM of its own: the registration service is
 * a process-wide singleton, and a connection restarted by an earlier test (the servers list) kept
 * this test's engine from registering in whole-suite runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest {

    private FragmentActivity activity;

    @Before
    public void signIn() {
        EngineStandIn.reset();
        SignedInEngine.install();
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    @After
    public void stop() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private View show(PrivacySettingsFragment f) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f.getView();
    }

    /** Hiding the online status is published to the engine; with seen off no read receipt goes out, once back on it does. */
    @Test
    public void privacySwitchesChangeWhatTheEngineIsTold() throws Exception {
        Engine engine = SignedInEngine.register();
        View root = show(new PrivacySettingsFragment());
        root.findViewById(R.id.on_line_status).performClick();
        // The published status must equal this exact JSON text.
        assertTrue(SignedInEngine.within(5000, () -> "{\"showOnlineStatus\":false}".equals(EngineStandIn.ownStatus())));

        // The first tap turns seen off.
        root.findViewById(R.id.seen_layout).performClick();
        // receiveMessage returns the id of the incoming message, which a later receipt must name.
        String peer = "37491000002", msgId = EngineStandIn.receiveMessage(peer, "hi");
        assertTrue(SignedInEngine.within(5000, () -> !engine.getStorageService().getMessagesByJid(peer).isEmpty()));
        engine.getMessagingService().markConversationSeen(peer, false);
        // A missing receipt cannot be polled for, so the test waits a fixed 500 ms; a receipt sent
        // later than that would go unseen.
        Thread.sleep(500);
        assertTrue(EngineStandIn.seenReceipts().isEmpty());
        // Seen back on; marking the same conversation again must now send a receipt naming the
        // message.
        root.findViewById(R.id.seen_layout).performClick();
        engine.getMessagingService().markConversationSeen(peer, false);
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.seenReceipts().toString().contains(msgId)));
    }
}
