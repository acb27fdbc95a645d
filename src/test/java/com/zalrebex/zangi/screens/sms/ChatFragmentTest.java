/*
 * Runs the chat screen inside a bare Robolectric host and checks sending, receiving, replies,
 * edits, deletes, search, typing, notifications, muting, link previews and encryption. openChat
 * resets EngineStandIn, installs and registers a signed-in engine, and opens a single chat with
 * PEER into Host's container through ConversationHolder, keeping the ChatFragment it yields. close
 * undoes each step so tests share no open chat or server state. Most tests drive the screen
 * through typeAndSend, tap and choose, then poll with SignedInEngine.within for what EngineStandIn
 * recorded as sent or what the storage service holds. draw lays the window out at a fixed size so
 * list rows exist before one is tapped or searched.
 */
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.services.impl.MuteService;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.time.Duration;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The chat screen as the chat list opens it (ConversationHolder.ActiveConversation.openConversation
 * into the host's container), signed in, with the engine stand-in as the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    /**
     * The one peer of the open chat; the notification test uses a different number on purpose.
     */
    private static final String PEER = "37491000002";
    /**
     * Id given to the host's only FrameLayout; openConversation is told to place the chat fragment
     * in the view with this id.
     */
    private static final int CONTAINER = 0x7f0a7777;

    /** A host with one container, as HomeActivity's drawer_layout. */
    public static class Host extends FragmentActivity {
        /**
         * The app theme is set before super.onCreate and before any view is made, so the chat's
         * themed views can inflate in this activity.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(com.pcglobalco.bingotelapp.R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(CONTAINER);
            setContentView(frame);
        }
    }

    /**
     * Both fields are set afresh by openChat before each test.
     */
    private Engine engine;
    private ChatFragment chat;

    @Before
    public void openChat() throws Exception {
        EngineStandIn.reset();
        SignedInEngine.install();
        engine = SignedInEngine.register();
        FragmentActivity host = Robolectric.buildActivity(Host.class).setup().get();
        Conversation conversation = new Conversation();
        conversation.createSingleChat(PEER);
        // Opens the chat the way the chat list does. The fragment transaction runs on the main
        // looper, so the looper is idled before the current chat screen is read.
        ConversationHolder.ActiveConversation.openConversation(conversation, host, CONTAINER, null, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        chat = ConversationHolder.ActiveConversation.getCurrentChatScreen();
        // openChat fails here if no chat screen was registered, so no test runs against a null
        // chat.
        assertNotNull(chat);
    }

    @After
    public void close() {
        // Clears the open chat, removes the engine and resets both EngineStandIn and
        // StandInServer.
        ConversationHolder.ActiveConversation.clear();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
        StandInServer.reset();
    }

    /**
     * Reads the message as persisted, or null when storage has no message with that id, as after a
     * delete for me.
     */
    private ZangiMessage stored(String msgId) {
        return engine.getStorageService().getMessageById(msgId);
    }

    private ZangiMessage typeAndSend(String text) throws InterruptedException {
        Thread.sleep(2); // message ids are "msgId" and the millisecond
        // Sets the input, taps send and idles the looper so the send's UI work runs.
        chat.bottomSheet.getMessageInput().setText(text);
        chat.bottomSheet.getSendButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the adapter's last message. That is the new one if the send was accepted, the
        // earlier last one if it was refused, or null on an empty list.
        return chat.adapter.getMessages().isEmpty() ? null : chat.adapter.getMessages().get(chat.adapter.getMessages().size() - 1);
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        // A whitespace-only text must leave the list at its old size.
        int before = chat.adapter.getMessages().size();
        typeAndSend("   ");

        assertEquals(before, chat.adapter.getMessages().size());
        // awaitIdle waits up to 2 seconds for EngineStandIn to settle before checking that nothing
        // went out.
        assertTrue(EngineStandIn.awaitIdle(2000));
        assertTrue(EngineStandIn.sentMessages().isEmpty());
    }

    @Test
    public void anIncomingMessageAppearsInTheOpenChat() throws Exception {
        // receiveMessage returns the id of the delivered message, which the open chat's adapter
        // must then hold.
        String msgId = EngineStandIn.receiveMessage(PEER, "hi from the peer");

        assertTrue(SignedInEngine.within(5000, () -> chat.adapter.getMessages().stream().anyMatch(m -> msgId.equals(m.getMsgId()))));
    }

    @Test
    public void theToolbarShowsThePeerOnlineStatus() throws Exception {
        // PEER's status is set in EngineStandIn before the engine asks for it, so the answer
        // carries it.
        EngineStandIn.setUserStatus(PEER, 1, 0);
        engine.getMessagingService().requestOnlineStatus(PEER);
        // the toolbar shows statuses once it has settled (1.3 s after it is made)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));

        String online = chat.getString(com.pcglobalco.bingotelapp.R.string.online);
        // getStatus may be null until a status arrives, so it is checked before contentEquals
        // compares the CharSequence with the online text.
        assertTrue(SignedInEngine.within(5000, () -> chat.toolBar.getStatus() != null && online.contentEquals(chat.toolBar.getStatus())));
    }

    @Test
    public void aReplyQuotesTheMessageItAnswers() throws Exception {
        ZangiMessage first = typeAndSend("question");
        // replyTo opens the reply view. Sending clears it, and the answer carries the quoted
        // message's id as its reply's rel.
        chat.replyTo(first);
        assertTrue(chat.bottomSheet.isReplyViewShow());

        ZangiMessage answer = typeAndSend("answer");

        assertFalse(chat.bottomSheet.isReplyViewShow());
        assertEquals(first.getMsgId(), answer.getReplyMessage().getRel());
        // The answer's outgoing payload must contain both its own id and the quoted id.
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains(answer.getMsgId()) && s.contains(first.getMsgId()))));
    }

    @Test
    public void aSentMessageTurnsSeenWhenThePeerReadsIt() throws Exception {
        ZangiMessage sent = typeAndSend("read this");
        // The sent message must first reach status 3 in storage before the peer is made to see it.
        assertTrue(SignedInEngine.within(5000, () -> stored(sent.getMsgId()) != null && stored(sent.getMsgId()).getMsgStatus() == 3));

        // peerSaw makes EngineStandIn report the message as seen; the adapter's copy must then
        // report isSeen.
        EngineStandIn.peerSaw(sent.getMsgId());

        assertTrue(SignedInEngine.within(5000, () -> chat.adapter.getMessages().stream().anyMatch(m -> sent.getMsgId().equals(m.getMsgId()) && m.isSeen())));
    }

    @Test
    public void theStatusScreenListsWhoSawAMessage() throws Exception {
        ZangiMessage sent = typeAndSend("to the team");
        // A status record for PEER with value 4 is saved straight into storage, giving the status
        // screen one member to list.
        engine.getStorageService().saveMessageStatus(new MessageStatusInfo(sent.getMsgId(), PEER, PEER, 4, System.currentTimeMillis()));

        // The info click starts BaseFragmentActivity with GroupMsgStatusFragment as the fragment
        // class; the test builds that activity from the same intent.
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
        // The quick chat looks the message up by the id in its extra, so the message must be
        // stored before the screen is built.
        assertTrue(SignedInEngine.within(5000, () -> stored(msgId) != null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.FRAGMENT_NAME, QuickChatDialog.class)
                .putExtra("com.pcglobalco.bingotelapp.QUICK_SMS_VALUE", msgId);
        BaseFragmentActivity quick = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();

        assertEquals("are you there?", ((TextView) quick.findViewById(R.id.text_message)).getText().toString());
        ((EditText) quick.findViewById(R.id.message_input)).setText("yes");
        quick.findViewById(R.id.send_button).performClick();

        // the answer goes out sealed with the peer's key: it is found by its id
        assertTrue(SignedInEngine.within(5000, () -> {
            // The answer is found as PEER's last stored message. Its text is checked in storage,
            // while the outgoing payload is matched only by id.
            ZangiMessage answer = engine.getStorageService().getLastMessage(PEER);
            return answer != null && "yes".equals(answer.getMsg()) && EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains(answer.getMsgId()));
        }));
    }

    @Test
    public void aTypedTextIsSentShownAndDelivered() throws Exception {
        ZangiMessage sent = typeAndSend("hello there");

        // Sending must also clear the input. The payload is matched by id, and the stored copy
        // must reach status 3.
        assertEquals("hello there", sent.getMsg());
        assertEquals("", chat.bottomSheet.getMessageInput().getText().toString());
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains(sent.getMsgId()))));
        assertTrue(SignedInEngine.within(5000, () -> stored(sent.getMsgId()) != null && stored(sent.getMsgId()).getMsgStatus() == 3));
    }

    @Test
    public void typingIsToldBothWays() throws Exception {
        // One typed character is enough for a typing notice to PEER, which typingTo then reports
        // as TRUE.
        chat.bottomSheet.getMessageInput().setText("h");
        assertTrue(SignedInEngine.within(5000, () -> Boolean.TRUE.equals(EngineStandIn.typingTo(PEER))));

        // The 1.5 s idle passes the toolbar's settling time, as in the online status test, before
        // PEER's typing notice arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        EngineStandIn.peerTyping(PEER, null, true);
        String typing = chat.getString(R.string.subtitle_typing);
        // while typing the toolbar writes its status line directly
        assertTrue(SignedInEngine.within(5000, () -> chat.toolBar.statusTextView.getText() != null && typing.contentEquals(chat.toolBar.statusTextView.getText())));
    }

    @Test
    public void aSmileyFromTheEmojiPanelGoesIntoTheText() throws Exception {
        // The emoji panel is added as a child fragment. The 500 ms idle lets it appear before the
        // child fragments are searched for a SmileGridScreen.
        chat.bottomSheet.getEmotionsButton().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        SmileGridScreen smileys = (SmileGridScreen) chat.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SmileGridScreen).findFirst().orElse(null);
        assertNotNull(smileys);
        // Clicking the first smiley must put some text into the input; which characters it adds is
        // not checked.
        smileys.onItemClick(0);

        assertTrue(chat.bottomSheet.getMessageInput().getText().length() > 0);
    }

    /** Taps the message's bubble: its row hands the tap to the list, which opens the message's menu. */
    private void tap(ZangiMessage message) {
        // draw lays the list out first, so the row's view holder exists. The loop expects the
        // message to be in the adapter; otherwise get throws IndexOutOfBoundsException once the
        // list ends.
        draw();
        int position = 0;
        while (!message.getMsgId().equals(chat.adapter.getMessages().get(position).getMsgId())) {
            position++;
        }
        ConversationItemView row = (ConversationItemView) chat.recyclerView.findViewHolderForAdapterPosition(position).itemView;
        // The click goes to the adapter with the row, as the row hands taps on.
        chat.adapter.bubbleClick(position, row, message);
        // The 200 ms idle lets the menu opened by the click show before choose reads the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Picks the row of the latest dialog (a list dialog, or the delete options' text rows) that reads getString(title). */
    private void choose(int title) {
        // Idles first so the dialog is up before ShadowDialog is asked for the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        String text = chat.getString(title);
        // A list dialog has its rows clicked by position, and every row whose text matches is
        // clicked. Any other dialog is searched for a TextView with the text, which is then
        // clicked.
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            ListView list = ((AlertDialog) dialog).getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (text.contentEquals((CharSequence) list.getAdapter().getItem(i))) {
                    list.performItemClick(null, i, i);
                }
            }
        } else {
            withText(dialog.getWindow().getDecorView(), text).performClick();
        }
        // A final idle runs whatever the click started, such as the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View withText(View view, String text) {
        // Depth-first search that checks a view before its children. It returns the first TextView
        // whose text equals the string, or null when none matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lays the chat out at 480x800 as a phone shows it and draws it. */
    private Bitmap draw() {
        View decor = chat.requireActivity().getWindow().getDecorView();
        // Measures the whole window at exactly 480x800 and lays it out, so the recycler creates
        // rows as on a phone. Drawing into the bitmap also runs each view's draw code.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void aSentMessageIsEditedFromItsMenu() throws Exception {
        ZangiMessage sent = typeAndSend("see you at 5");
        tap(sent);
        // Choosing Edit puts the message's text back into the input, so the next send edits it
        // rather than adding a message.
        choose(R.string.edit);
        assertEquals("see you at 5", chat.bottomSheet.getMessageInput().getText().toString());

        typeAndSend("see you at 6");

        // The edit goes out as an EDITE_MSG payload naming the original id and the new text.
        // Storage keeps the same id with the new text and the edited flag.
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains("EDITE_MSG") && s.contains(sent.getMsgId()) && s.contains("see you at 6"))));
        assertEquals("see you at 6", stored(sent.getMsgId()).getMsg());
        assertTrue(stored(sent.getMsgId()).isEdited());
    }

    @Test
    public void aMessageIsDeletedForMeOrForEveryone() throws Exception {
        ZangiMessage mine = typeAndSend("only here");
        ZangiMessage everywhere = typeAndSend("everywhere");

        // Delete, then Delete for me, removes the message from storage, so stored returns null,
        // and from the adapter.
        tap(mine);
        choose(R.string.delete);
        choose(R.string.delete_for_me);
        assertEquals(null, stored(mine.getMsgId()));
        assertFalse(chat.adapter.getMessages().stream().anyMatch(m -> mine.getMsgId().equals(m.getMsgId())));

        tap(everywhere);
        choose(R.string.delete);
        // Deleting everywhere asks again in a further dialog, whose positive button confirms.
        choose(R.string.delete_message_everywhere);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The delete goes out as a DELETE_MSG payload with the id. The stored message stays,
        // retyped as DELETED_MSG.
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains("DELETE_MSG") && s.contains(everywhere.getMsgId()))));
        assertEquals(ZangiMessage.MessageType.DELETED_MSG, stored(everywhere.getMsgId()).getMsgType());
    }

    @Test
    public void theSearchStepsThroughTheHits() throws Exception {
        typeAndSend("apple pie");
        typeAndSend("banana");
        typeAndSend("green apple");
        // The options menu is built into a RoboMenu by hand, and the search item is found by the
        // ordinal of SEARCH_MENU_ID, its menu id.
        RoboMenu menu = new RoboMenu(chat.requireContext());
        chat.onCreateOptionsMenu(menu, new MenuInflater(chat.requireContext()));
        SearchView field = (SearchView) menu.findItem(ChatFragment.MenuId.SEARCH_MENU_ID.ordinal()).getActionView();

        // Submitting apple matches two of the three messages.
        field.setQuery("apple", true);
        TextView place = chat.bottomSheet.getSearchResultInfo();
        // the newest hit first
        assertTrue(SignedInEngine.within(5000, () -> "2/2".contentEquals(place.getText())));
        // The up arrow steps to the older hit, so 2/2 becomes 1/2 at once, without polling.
        chat.bottomSheet.getBottomSearchView().findViewById(R.id.search_arrow_up_blue).performClick();
        assertEquals("1/2", place.getText().toString());

        // A query with no hit shows the no-results text in the same view.
        field.setQuery("cherry", true);
        String none = chat.getString(R.string.no_results);
        assertTrue(SignedInEngine.within(5000, () -> none.contentEquals(place.getText())));
    }

    @Test
    public void aMessageSentWhileTheEngineIsDownIsResentWhenItIsBack() throws Exception {
        // the engine stays down until the message has been tried
        EngineStandIn.failLogins("503 Service Unavailable");
        // With logins failing with 503 and the connection dropped, the message is tried once,
        // recorded in sentMessages, and stays below status 2.
        EngineStandIn.dropConnection();
        ZangiMessage sent = typeAndSend("sent offline");
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains(sent.getMsgId()))));
        assertTrue(stored(sent.getMsgId()).getMsgStatus() < 2);

        // Passing null lets logins succeed again. The reconnect resends the message, so within 30
        // s it reaches status 3 and appears at least twice in sentMessages.
        EngineStandIn.failLogins(null);
        assertTrue(SignedInEngine.within(30000, () -> stored(sent.getMsgId()).getMsgStatus() == 3));
        assertTrue(EngineStandIn.sentMessages().stream().filter(s -> s.contains(sent.getMsgId())).count() >= 2);
    }

    @Test
    public void aNotificationOpensItsChat() throws Exception {
        // A number other than PEER, so the message arrives for a chat that is not open.
        String other = "37491000004";
        ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        String msgId = EngineStandIn.receiveMessage(other, "news from another chat");
        // The failure message includes how many notifications were posted.
        assertTrue("notifications: " + notifications.size(), SignedInEngine.within(5000, () -> notifications.getAllNotifications().stream()
                .anyMatch(n -> "news from another chat".contentEquals(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))));

        android.app.Notification shown = notifications.getAllNotifications().stream()
                .filter(n -> "news from another chat".contentEquals(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT))).findFirst().get();
        // The intent saved in the notification's PendingIntent is started as its own activity
        // class. After idling, the open chat must be the other number's and must hold the message.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ChatFragment opened = ConversationHolder.ActiveConversation.getCurrentChatScreen();
        assertEquals(other, opened.getConversation().getConversationJid());
        assertTrue(opened.adapter.getMessages().stream().anyMatch(m -> msgId.equals(m.getMsgId())));
    }

    @Test
    public void aLinkGetsThePreviewOfItsPage() throws Exception {
        // A local HTTP server on a free port, asked for with port 0, answers every path with one
        // page whose title is the expected preview.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Lake trip</title></head><body>photos</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            // The link is built from the port the server really got.
            ZangiMessage sent = typeAndSend("look http://127.0.0.1:" + site.getAddress().getPort() + "/trip");

            assertTrue(SignedInEngine.within(10000, () -> {
                // draw runs on every poll so rows are laid out and bound; the message's extra must
                // then hold the page title.
                draw();
                return chat.adapter.getMessages().stream().anyMatch(m -> sent.getMsgId().equals(m.getMsgId()) && "Lake trip".equals(m.getExtra()));
            }));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it listening.
            site.stop(0);
        }
    }

    /** Also draws the chat (sent, received, replied and system messages) to target/screens/chat.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theContactJoinedAndInviteBonusMessagesShowInTheChat() throws Exception {
        // Builds a sent message, a received answer and a reply, so the drawing holds each kind.
        ZangiMessage question = typeAndSend("lunch today?");
        String answer = EngineStandIn.receiveMessage(PEER, "sure, at one");
        assertTrue(SignedInEngine.within(5000, () -> chat.adapter.getMessages().stream().anyMatch(m -> answer.equals(m.getMsgId()))));
        chat.replyTo(question);
        typeAndSend("great, see you");

        // contactJoined adds a contact-join message for Anna. receiveJson then delivers a SYSTEM
        // message whose msgInfo is a JSON string with type COMPLIED and a 1.00 bonus.
        EngineStandIn.contactJoined(PEER, "Anna");
        EngineStandIn.receiveJson(new org.json.JSONObject().put("msgId", "msgIdBonus").put("from", PEER).put("to", SignedInEngine.ME)
                .put("msg", "Anna accepted your invitation").put("msgType", "SYSTEM").put("type", "chat").put("time", System.currentTimeMillis())
                .put("msgInfo", "{\"type\":\"COMPLIED\",\"bonus\":\"1.00\"}").toString(), null);

        assertTrue(SignedInEngine.within(5000, () -> chat.adapter.getMessages().stream().anyMatch(m -> m.getMsgType() == ZangiMessage.MessageType.MESSAGE_TYPE_CONTACT_JOIN && "Anna".equals(m.getMsg()))));
        assertTrue(SignedInEngine.within(5000, () -> chat.adapter.getMessages().stream().anyMatch(m -> "msgIdBonus".equals(m.getMsgId()))));
        Bitmap shown = draw();
        // Some view in the list must show invite_result_text formatted with 1.00.
        assertNotNull(withText(chat.recyclerView, chat.getString(R.string.invite_result_text, "1.00")));
        // The drawing is written to target/screens/chat.png, and the folder is created if needed.
        File png = new File("target/screens/chat.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theChatIsMutedForAnHourAndUnmutedFromItsInfoScreen() throws Exception {
        typeAndSend("hello");
        // The title opens the info screen; its notification settings row is found by text and then
        // climbed to its clickable ancestor.
        chat.toolBar.getTitleLayout().performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity info = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View notifications = withText(info.getWindow().getDecorView(), info.getString(R.string.notification_settings));
        while (!notifications.hasOnClickListeners()) {
            notifications = (View) notifications.getParent();
        }
        // The mute state is read through the MuteService singleton, the same instance the screen
        // updates.
        MuteService mutes = MuteService.getInstance();

        // The first tap opens the mute choices; position 1 is the second choice and must set
        // MUTED_60_MIN.
        notifications.performClick();
        // the choices start at "For 15 minutes"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(MuteItem.MuteType.MUTED_60_MIN, mutes.getMuteState(PEER));

        // On a muted chat the same row opens a dialog whose positive button unmutes; the looper is
        // idled before the state is read.
        notifications.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MuteItem.MuteType.NOT_MUTED, mutes.getMuteState(PEER));
    }

    @Test
    public void aChatWithAPeerWhoseKeysTheServerHoldsIsEndToEndEncrypted() throws Exception {
        StandInServer server = StandInServer.current();
        // Both users are registered on the server with passwords, for the sign-in after the drop.
        server.addUser(SignedInEngine.ME, SignedInEngine.PASSWORD);
        server.addUser(PEER, "other");
        // with storage granted, the next sign-in turns encryption on and uploads the user's keys
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Dropping the connection forces a sign-in, which with storage granted uploads ME's keys;
        // the test waits up to 20 s for them.
        EngineStandIn.dropConnection();
        assertTrue(SignedInEngine.within(20000, () -> server.keysOf(SignedInEngine.ME) != null));
        // the peer's phone holds the same keys, so each end reads what the other sealed
        server.setKeys(PEER, server.keysOf(SignedInEngine.ME));

        ZangiMessage sent = typeAndSend("our secret");
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains(sent.getMsgId()))));
        // The payload recorded for the sent id must not contain the plain text.
        String carried = EngineStandIn.sentMessages().stream().filter(s -> s.contains(sent.getMsgId())).findFirst().get();
        assertFalse(carried.contains("our secret"));

        // the peer answers with the same sealed text
        EngineStandIn.receiveJson(new org.json.JSONObject(carried).put("msgId", "msgIdBack").put("from", PEER).put("to", SignedInEngine.ME)
                .put("type", "chat").toString(), null);
        assertTrue(SignedInEngine.within(5000, () -> stored("msgIdBack") != null && "our secret".equals(stored("msgIdBack").getMsg())));
    }
}
