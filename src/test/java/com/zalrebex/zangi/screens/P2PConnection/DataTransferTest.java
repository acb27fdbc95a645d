package com.zalrebex.zangi.screens.P2PConnection;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.utils.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import standin.engine.EngineStandIn;

import app.connection.ConnectionManager;
import app.connection.Endpoint;
import app.p2p.sdk.core.connection.transport.wlan.WlanTransport;

import static org.robolectric.Shadows.shadowOf;

/**
 * J1: chats move between two phones on one network. This phone runs the app's transfer screen;
 * the other phone speaks the same protocol through the app's own connection library and JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {

    /**
     * The number the other phone announces, sent as OTHER + "/1" once it finds this phone.
     */
    private static final String OTHER = "37491000009";
    /**
     * Used both as the group conversation's uid and as the chat of the photo message.
     */
    private static final String GROUP = "gid1700000000000-37491000002";

    private Engine engine;
    private OtherPhone other;
    private ActivityController<DataTransferActivity> screen;

    @Before
    public void start() throws Exception {
        engine = SignedInEngine.startSignedIn();
        int mine = freePort();
        int theirs = freePort();
        // OtherPhone's constructor writes the same two properties for its own transport, so it
        // must be built before the next two lines; the values left in place are this phone's port
        // and the other phone's address.
        other = new OtherPhone(theirs, mine);
        System.setProperty("p2p.wlan.port", String.valueOf(mine));
        System.setProperty("p2p.wlan.peers", "127.0.0.1:" + theirs);
    }

    /** Opens the transfer screen; the phones find each other and announce their numbers. */
    private void openScreen() throws Exception {
        // setup() runs create, start and resume, so discovery can begin before the polling below.
        screen = Robolectric.buildActivity(DataTransferActivity.class).setup();
        // both phones announce themselves; the other phone shows up in the list
        assertTrue(SignedInEngine.within(10000, () -> peerList().getAdapter().getItemCount() == 1));
        // This phone announces itself in the same form the other phone uses: number followed by
        // "/1".
        assertTrue(SignedInEngine.within(5000, () -> other.received.contains(SignedInEngine.ME + "/1")));
    }

    @After
    public void stop() {
        // screen stays null if a test fails before openScreen, as the first test can.
        if (screen != null) screen.pause().stop().destroy();
        other.manager.stop();
        // Runs main-looper tasks posted while closing the screen before the engine is uninstalled.
        shadowOf(Looper.getMainLooper()).idle();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    @Test
    public void thisPhoneOffersItsChatsAndSendsThem() throws Exception {
        // The message is injected only once signalling is registered. The screen opens only after
        // storage holds it, so the chat exists when the screen gathers what to send.
        assertTrue(SignedInEngine.within(5000, engine.getSignallingService()::isRegistered));
        String msgId = EngineStandIn.receiveMessage("37491000002", "to be moved");
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().getMessageById(msgId) != null));
        openScreen();

        // Tapping the only peer row makes this phone offer its chats, which the other phone sees
        // as "2"; it then answers "1", as acceptOffer does with the roles swapped.
        peerList().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(SignedInEngine.within(5000, () -> other.received.contains("2")));
        other.send("1");

        // The announcement and "2" are not JSON, so the first JSON string received is the payload.
        assertTrue(SignedInEngine.within(10000, () -> other.received.stream().anyMatch(JsonUtils::isJson)));
        JsonModel model = JsonUtils.parseJsonModel(other.received.stream().filter(JsonUtils::isJson).findFirst().get());
        // the one-to-one chat is listed without a group uid; its message brings it
        assertTrue(model.getConversations().stream().anyMatch(c -> c.getUid() == null));
        assertTrue(model.getMessages().stream().anyMatch(m -> m.getMsgId().equals(msgId) && "to be moved".equals(m.getMsg())));
    }

    @Test
    public void chatsOfferedByTheOtherPhoneArriveAndAreStored() throws Exception {
        openScreen();
        acceptOffer();
        // The payload announces messageCount 3 but carries two messages; the third is the photo
        // sent on its own below.
        other.send(JsonUtils.mapToJson(payload("p2p-")));
        assertTrue(SignedInEngine.within(10000, () -> engine.getStorageService().getMessageById("p2p-2") != null));
        other.send(JsonUtils.messageToJson(photo()));
        // The count reaches "3 / 3" only after the separately sent photo is stored.
        assertTrue(SignedInEngine.within(10000, () -> "3 / 3".equals(progress())));
        other.send("finish");

        assertTrue(SignedInEngine.within(10000, () -> status().equals(screen.get().getString(R.string.data_transfer_done))));
        Conversation group = engine.getStorageService().getConversationByJid(GROUP);
        assertEquals("Old phone group", group.getZangiGroup().getFiledName());
        assertEquals("hello from before", engine.getStorageService().getMessageById("p2p-1").getMsg());
        ZangiMessage photo = engine.getStorageService().getMessageById("p2p-3");
        // The photo's Base64 data decodes back to the three bytes written in photo(), now read
        // from the file at its stored path.
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(photo.getFilePath()).toPath())));
    }

    @Test
    public void aConnectionLostMidwayEndsInTheFailureAndKeepsWhatArrived() throws Exception {
        openScreen();
        acceptOffer();
        other.send(JsonUtils.mapToJson(payload("lost-")));
        assertTrue(SignedInEngine.within(10000, () -> engine.getStorageService().getMessageById("lost-2") != null));
        // the receiving screen is up
        assertTrue(SignedInEngine.within(5000, () -> screen.get().findViewById(R.id.data_transfer_progress_text) != null));

        // The connection drops after two of the three announced messages and before "finish".
        other.manager.stop();

        assertTrue(SignedInEngine.within(10000, () -> status().equals(screen.get().getString(R.string.data_transfer_failed))));
        // What was stored before the drop stays, even though the status shows failure.
        assertNotNull(engine.getStorageService().getMessageById("lost-1"));
        assertEquals("Old phone group", engine.getStorageService().getConversationByJid(GROUP).getZangiGroup().getFiledName());
    }

    @Test
    public void oneToOneChatsOfferedByTheOtherPhoneArriveWithTheirTexts() throws Exception {
        openScreen();
        acceptOffer();
        Map<String, Object> payload = new HashMap<>();
        // listed as the sending side lists its chats
        payload.put("conversations", JsonUtils.conversationsToJson(JsonUtils.toP2PConversations(Arrays.asList(chat("37491000002"), chat("37491000003")))));
        payload.put("messages", Arrays.asList(direct("one-1", "37491000002", "hi from 2"), direct("one-2", "37491000003", "hi from 3")));
        // Here the count matches the messages sent, so progress reaches "2 / 2" with nothing sent
        // afterwards.
        payload.put("messageCount", 2);
        other.send(JsonUtils.mapToJson(payload));
        assertTrue(SignedInEngine.within(10000, () -> engine.getStorageService().getMessageById("one-2") != null));
        assertTrue(SignedInEngine.within(10000, () -> "2 / 2".equals(progress())));
        other.send("finish");

        assertTrue(SignedInEngine.within(10000, () -> status().equals(screen.get().getString(R.string.data_transfer_done))));
        assertEquals("hi from 2", engine.getStorageService().getMessageById("one-1").getMsg());
        // A chat keyed by a plain number, with no group uid, is stored as a one-to-one
        // conversation.
        assertFalse(engine.getStorageService().getConversationByJid("37491000003").isGroup());
    }

    /** The other phone offers its chats ("2"); this phone accepts and asks for them ("1"). */
    private void acceptOffer() throws Exception {
        other.send("2");
        // This phone shows a dialog when it receives "2"; its positive button sends "1" back.
        assertTrue(SignedInEngine.within(5000, () -> ShadowDialog.getLatestDialog() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(SignedInEngine.within(5000, () -> other.received.contains("1")));
    }

    /**
     * ids is a prefix, so each test stores messages under its own ids, for example "p2p-1" and
     * "p2p-2".
     */
    private Map<String, Object> payload(String ids) {
        ConversationP2P group = new ConversationP2P();
        group.uid = GROUP;
        group.name = "Old phone group";
        // Members are listed as one comma-separated string of numbers.
        group.members = "37491000002,37491000003";
        Map<String, Object> payload = new HashMap<>();
        payload.put("conversations", JsonUtils.conversationsToJson(Collections.singletonList(group)));
        payload.put("messages", Arrays.asList(text(ids + "1", "hello from before"), text(ids + "2", "and more")));
        // Counts the photo sent later, so the total is one more than the messages in this map.
        payload.put("messageCount", 3);
        return payload;
    }

    private ZangiMessageP2P text(String id, String body) {
        ZangiMessageP2P message = new ZangiMessageP2P();
        message.msgId = id;
        message.msg = body;
        message.msgType = "TXT";
        // For group messages, from holds the sender's number, then "/", then the group jid.
        message.from = "37491000002/" + GROUP;
        message.isRecived = 1;
        message.seen = "1";
        message.delivery = "1";
        message.time = 1700000000000L;
        return message;
    }

    private static Conversation chat(String number) {
        Conversation chat = new Conversation();
        chat.setConversationJid(number);
        // The display name is the number with a leading "+".
        chat.setDisplayName("+" + number);
        return chat;
    }

    private ZangiMessageP2P direct(String id, String from, String body) {
        ZangiMessageP2P message = text(id, body);
        // Sender and chat are both the sender's number, so each message belongs to that person's
        // one-to-one chat.
        message.from = from;
        message.chat = from;
        return message;
    }

    private ZangiMessageP2P photo() {
        // Takes the id "p2p-3", the third message counted by payload("p2p-").
        ZangiMessageP2P message = text("p2p-3", "");
        message.msgType = "IMAGE";
        message.chat = GROUP;
        // NO_WRAP keeps the Base64 text on a single line inside the JSON.
        message.data = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP);
        return message;
    }

    private androidx.recyclerview.widget.RecyclerView peerList() {
        return screen.get().findViewById(R.id.recyclerViewForSearch);
    }

    /** The receiving screen's count, once that screen is up (it comes up on the main thread, at times after the first messages are stored). */
    private String progress() {
        TextView progress = screen.get().findViewById(R.id.data_transfer_progress_text);
        // Returns null until the receiving screen has inflated this view; within keeps polling
        // until then.
        return progress == null ? null : progress.getText().toString();
    }

    private String status() {
        return ((TextView) screen.get().findViewById(R.id.data_transfer_status)).getText().toString();
    }

    private static int freePort() throws Exception {
        // Binding to port 0 gets a free ephemeral port. Try-with-resources closes the socket, so
        // the port number can be handed on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The other phone: the app's connection library over its own local transport. */
    private static class OtherPhone {
        /**
         * The transfer callback appends from a connection thread while the test thread reads,
         * hence a copy-on-write list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        final ConnectionManager manager;
        /**
         * Set and cleared on connection threads and read by send on the test thread, so it is
         * volatile.
         */
        volatile Endpoint app;

        OtherPhone(int port, int appPort) {
            System.setProperty("p2p.wlan.port", String.valueOf(port));
            System.setProperty("p2p.wlan.peers", "127.0.0.1:" + appPort);
            // The transport is created right after the properties are set, so it takes this
            // phone's port and the app's address.
            manager = new ConnectionManager(Collections.singletonList(new WlanTransport("otherPhone")), Executors.newSingleThreadExecutor());
            // When the app's endpoint is found, it is kept and the announcement is sent. When it
            // is lost, it is cleared. Each incoming connection records every completed transfer as
            // a UTF-8 string.
            manager.start(endpoint -> {
                app = endpoint;
                send(OTHER + "/1");
            }, endpoint -> app = null, (endpoint, connection) -> connection.setTransferListener((c, transfer) ->
                    transfer.setCompleteDataListener((t, data) -> received.add(UTF_8.decode(data).toString()))));
        }

        void send(String text) {
            // Each send opens a new connection. app is set only after discovery, which openScreen
            // confirms before any test sends.
            app.createConnection().send(ByteBuffer.wrap(text.getBytes(UTF_8)));
        }
    }
}
