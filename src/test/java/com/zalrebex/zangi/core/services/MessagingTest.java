package com.zalrebex.zangi.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.mute.MuteItem.MuteType;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MuteService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;


import standin.engine.EngineStandIn;

/**
 * Chats as the app runs them for a signed-in user: a text sent from the chat screen goes to the
 * engine and is marked delivered; a text from a peer is stored, counted unread and notified,
 * unless its chat is muted.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private static final String PEER = "37491000002";
    private static final String MUTED_PEER = "37491000003";

    private Engine engine;
    /**
     * The real manager is kept to cancel notifications; its shadow is kept to count and read them.
     */
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void signIn() throws Exception {
        engine = SignedInEngine.startSignedIn();
        assertTrue(SignedInEngine.within(5000, engine.getSignallingService()::isRegistered));
        manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    @After
    public void stop() {
        engine.getSignallingService().isSuspended();
        engine.getMessagingService().isSuspended();
        // Runs the work still queued on the main looper before the engine is uninstalled.
        shadowOf(Looper.getMainLooper()).idle();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private ZangiMessage stored(String msgId) {
        return engine.getStorageService().getMessageById(msgId);
    }

    @Test
    public void aSentTextGoesToTheEngineAndIsMarkedDelivered() throws Exception {
        ZangiMessage message = engine.getMessagingService()
                .createOutgoingMessage(PEER, "hello", "", false, null, null, false);

        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains(message.getMsgId()))));
        assertTrue(EngineStandIn.awaitIdle(5000));
        assertTrue(SignedInEngine.within(5000, () -> stored(message.getMsgId()) != null && stored(message.getMsgId()).getMsgStatus() == 3));
        assertEquals("hello", stored(message.getMsgId()).getMsg());
    }

    @Test
    public void aReceivedTextIsStoredCountedUnreadAndNotified() throws Exception {
        Conversation before = engine.getStorageService().findConversation(PEER);
        // The unread count is read before receiving, as 0 when no conversation exists yet. The
        // later check is then +1 relative to whatever storage already held.
        int unread = before == null ? 0 : before.getUnreadSmsCount();
        String msgId = EngineStandIn.receiveMessage(PEER, "hi there");

        assertTrue(SignedInEngine.within(5000, () -> stored(msgId) != null));
        assertTrue(EngineStandIn.awaitIdle(5000));
        Conversation conversation = engine.getStorageService().findConversation(PEER);
        assertEquals(PEER, stored(msgId).getChat());
        assertEquals(unread + 1, conversation.getUnreadSmsCount());
        // Exactly one notification is expected, and its EXTRA_TEXT must be the received text.
        assertTrue(SignedInEngine.within(2000, () -> notifications.size() == 1));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("hi there", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aMutedChatIsNotNotified() throws Exception {
        String first = EngineStandIn.receiveMessage(MUTED_PEER, "one");
        // The first message shows that this chat does notify before muting. cancelAll then clears
        // it, so the later count starts from zero.
        assertTrue(SignedInEngine.within(5000, () -> stored(first) != null && notifications.size() == 1));
        MuteService.getInstance().mute(engine.getStorageService().findConversation(MUTED_PEER), MuteType.MUTED_FOREVER);
        manager.cancelAll();

        String second = EngineStandIn.receiveMessage(MUTED_PEER, "two");
        assertTrue(SignedInEngine.within(5000, () -> stored(second) != null));
        assertTrue(EngineStandIn.awaitIdle(5000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }
}
