/*
 * Checks that opening HomeActivity purges media older than the keep-media setting. The test signs
 * in through SignedInEngine.startApp and waits for registration. It then stores two incoming
 * photos whose keep-media timers started 4 days and 1 day ago, sets the period to three days, and
 * opens home. It polls until the older message is gone while the newer one remains. stop resets
 * the shared engine and server state.
 */
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApp;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/** K3: each time the chat list shows, its timer purges the media kept longer than the keep-media period. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class KeepMediaTest {

    private static final String PEER = "37491000002";

    @After
    public void stop() {
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.uninstall();
    }

    /** A received photo whose keep-media timer started daysAgo days ago. */
    private static void photo(DatabaseService storage, String id, int daysAgo) {
        // The start is given in epoch seconds; daysAgo 4 gives now minus 345600.
        LiveDuration duration = new LiveDuration(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.DAYS.toSeconds(daysAgo), id);
        storage.saveLiveDuration(duration);
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(id);
        message.setChat(PEER);
        message.setFrom(PEER);
        message.setTo(SignedInEngine.ME);
        message.setIncoming(true);
        message.setMsgTypeByInt(1);
        message.setTime(System.currentTimeMillis());
        message.setStatus(3);
        // The message points to the same LiveDuration saved above under its id.
        message.setLiveDuration(duration);
        storage.saveIncomingMessage(message);
    }

    @Test
    public void theChatListPurgesMediaOlderThanTheKeepMediaPeriod() throws Exception {
        Engine engine = SignedInEngine.startApp(true);
        assertTrue(SignedInEngine.within(15000, engine.getSignallingService()::isRegistered));
        DatabaseService storage = engine.getStorageService();
        photo(storage, "msgOld", 4);
        photo(storage, "msgNew", 1);
        // Three days falls between the two ages: the 4-day photo exceeds it and the 1-day photo
        // does not.
        storage.setPreference("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.THREE_DAY.value.toString());

        // home opens on the chats tab
        Robolectric.buildActivity(HomeActivity.class).setup();

        // Polls up to 5000 ms for the purge; msgNew is checked once, after msgOld is gone.
        assertTrue(SignedInEngine.within(5000, () -> storage.getMessageById("msgOld") == null));
        assertNotNull(storage.getMessageById("msgNew"));
    }
}
