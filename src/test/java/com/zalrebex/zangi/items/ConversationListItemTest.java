/*
 * Signs the engine in, waits for registration, has EngineStandIn deliver one message from PEER,
 * and fills a freshly built ConversationListItem from the stored conversation. One test checks the
 * last-message text and an unread badge of 1; the other sets typing info before configureItem and
 * expects the typing subtitle in place of the text.
 */
package com.zalrebex.zangi.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.TypingObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.engine.EngineStandIn;

/**
 * A chat list row for a chat a peer wrote in: its last message and unread count; while the peer
 * types, "typing…" stands in for the last message.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListItemTest {

    private static final String PEER = "37491000002";

    private Engine engine;
    private Context context;

    @Before
    public void signIn() throws Exception {
        engine = SignedInEngine.startSignedIn();
        context = RuntimeEnvironment.getApplication();
        // Polls isRegistered for up to 5000 ms; each test needs a registered engine before a
        // message is received.
        assertTrue(SignedInEngine.within(5000, engine.getSignallingService()::isRegistered));
    }

    @After
    public void stop() {
        engine.getSignallingService().isSuspended();
        engine.getMessagingService().isSuspended();
        // Runs the main looper's pending work so callbacks queued during the test run while the
        // engine is still installed.
        shadowOf(Looper.getMainLooper()).idle();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private Conversation received(String text) throws Exception {
        String msgId = EngineStandIn.receiveMessage(PEER, text);
        // Waits until the message is stored, then for the engine to go idle, so the conversation
        // read next already carries the message and its unread count.
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().getMessageById(msgId) != null));
        assertTrue(EngineStandIn.awaitIdle(5000));
        return engine.getStorageService().findConversation(PEER);
    }

    @Test
    public void aReceivedChatShowsItsLastMessageAndUnreadCount() throws Exception {
        ConversationListItem row = new ConversationListItem(context);
        row.configureItem(received("hi there"));

        assertEquals("hi there", row.getLastMessageView().getText().toString());
        assertEquals(View.VISIBLE, row.getUnreadCountView().getVisibility());
        assertEquals("1", row.getUnreadCountView().getText().toString());
    }

    @Test
    public void whileThePeerTypesTheRowSaysTyping() throws Exception {
        Conversation conversation = received("hi there");
        ConversationListItem row = new ConversationListItem(context);
        // Typing info naming PEER is set before configureItem, which fills the last-message view.
        row.setMTypingObjectInfo(new TypingObject(PEER, "", PEER, false));
        row.configureItem(conversation);

        assertEquals(context.getString(R.string.subtitle_typing), row.getLastMessageView().getText().toString());
    }
}
