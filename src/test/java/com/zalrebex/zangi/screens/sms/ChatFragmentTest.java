package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.ConversationToolBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.engine.EngineStandIn;

/**
 * The chat screen as the chat list opens it (ConversationHolder.ActiveConversation.openConversation
 * into the host's container), signed in, with the engine stand-in as the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    private static final String PEER = "37491000002";
    private static final int CONTAINER = 0x7f0a7777;

    /** A host with one container, as HomeActivity's drawer_layout. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(com.pcglobalco.bingotelapp.R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(CONTAINER);
            setContentView(frame);
        }
    }

    private Engine engine;
    private ChatFragment chat;

    @Before
    public void openChat() throws Exception {
        EngineStandIn.reset();
        SignedInEngine.install();
        engine = Engine.getInstance();
        engine.startServices();
        engine.startServices2();
        engine.setBackgroundMode(false);
        assertTrue(SignedInEngine.within(5000, engine.getSignallingService()::isRegistered));
        FragmentActivity host = Robolectric.buildActivity(Host.class).setup().get();
        Conversation conversation = new Conversation();
        conversation.createSingleChat(PEER);
        ConversationHolder.ActiveConversation.openConversation(conversation, host, CONTAINER, null, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        chat = ConversationHolder.ActiveConversation.getCurrentChatScreen();
        assertNotNull(chat);
    }

    @After
    public void close() {
        ConversationHolder.ActiveConversation.clear();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private ZangiMessage stored(String msgId) {
        return engine.getStorageService().getMessageById(msgId);
    }

    private ZangiMessage typeAndSend(String text) {
        chat.bottomSheet.getMessageInput().setText(text);
        chat.bottomSheet.getSendButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return chat.adapter.getMessages().isEmpty() ? null : chat.adapter.getMessages().get(chat.adapter.getMessages().size() - 1);
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        int before = chat.adapter.getMessages().size();
        typeAndSend("   ");

        assertEquals(before, chat.adapter.getMessages().size());
        assertTrue(EngineStandIn.awaitIdle(2000));
        assertTrue(EngineStandIn.sentMessages().isEmpty());
    }

    @Test
    public void anIncomingMessageAppearsInTheOpenChat() throws Exception {
        String msgId = EngineStandIn.receiveMessage(PEER, "hi from the peer");

        assertTrue(SignedInEngine.within(5000, () -> chat.adapter.getMessages().stream().anyMatch(m -> msgId.equals(m.getMsgId()))));
    }

    @Test
    public void theToolbarShowsThePeerOnlineStatus() throws Exception {
        EngineStandIn.setUserStatus(PEER, 1, 0);
        engine.getMessagingService().requestOnlineStatus(PEER);
        // the toolbar shows statuses once it has settled (1.3 s after it is made)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));

        String online = chat.getString(com.pcglobalco.bingotelapp.R.string.online);
        assertTrue(SignedInEngine.within(5000, () -> chat.toolBar.getStatus() != null && online.contentEquals(chat.toolBar.getStatus())));
    }

    @Test
    public void aReplyQuotesTheMessageItAnswers() throws Exception {
        ZangiMessage first = typeAndSend("question");
        chat.replyTo(first);
        assertTrue(chat.bottomSheet.isReplyViewShow());

        ZangiMessage answer = typeAndSend("answer");

        assertFalse(chat.bottomSheet.isReplyViewShow());
        assertEquals(first.getMsgId(), answer.getReplyMessage().getRel());
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains(answer.getMsgId()) && s.contains(first.getMsgId()))));
    }

    @Test
    public void aSentMessageTurnsSeenWhenThePeerReadsIt() throws Exception {
        ZangiMessage sent = typeAndSend("read this");
        assertTrue(SignedInEngine.within(5000, () -> stored(sent.getMsgId()) != null && stored(sent.getMsgId()).getMsgStatus() == 3));

        EngineStandIn.peerSaw(sent.getMsgId());

        assertTrue(SignedInEngine.within(5000, () -> chat.adapter.getMessages().stream().anyMatch(m -> sent.getMsgId().equals(m.getMsgId()) && m.isSeen())));
    }

    @Test
    public void theStatusScreenListsWhoSawAMessage() throws Exception {
        ZangiMessage sent = typeAndSend("to the team");
        engine.getStorageService().saveMessageStatus(new MessageStatusInfo(sent.getMsgId(), PEER, PEER, 4, System.currentTimeMillis()));

        chat.adapter.onMessageInfoClick(sent);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupMsgStatusFragment.class, next.getSerializableExtra(BaseFragmentActivity.FRAGMENT_NAME));
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();

        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // a "seen by" header and the one member who saw it
        assertTrue(SignedInEngine.within(5000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
    }

    @Test
    public void theQuickChatShowsAnIncomingMessageAndSendsTheAnswer() throws Exception {
        String msgId = EngineStandIn.receiveMessage(PEER, "are you there?");
        assertTrue(SignedInEngine.within(5000, () -> stored(msgId) != null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.FRAGMENT_NAME, QuickChatDialog.class)
                .putExtra("com.pcglobalco.bingotelapp.QUICK_SMS_VALUE", msgId);
        BaseFragmentActivity quick = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();

        assertEquals("are you there?", ((TextView) quick.findViewById(R.id.text_message)).getText().toString());
        ((EditText) quick.findViewById(R.id.message_input)).setText("yes");
        quick.findViewById(R.id.send_button).performClick();

        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains("yes"))));
    }
}
