/*
 * Drives ForwardMessageActivity under Robolectric against a signed-in engine that already holds
 * conversations with PEER_1 and PEER_2. Each test opens the activity through open, selects rows
 * with tickChats or the search box, presses send or confirm, and then checks what reached
 * EngineStandIn.sentMessages, polling with SignedInEngine.within because sending runs
 * asynchronously. The setup and teardown share static state: the engine, EngineStandIn,
 * StandInServer and the Companion's pending messages, so close resets all of them after every
 * test.
 */
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.utils.ContactItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The forward picker as the chat's "forward" opens it (ForwardMessageActivity with the message in
 * the intent), signed in, with two chats the peers started.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardTransferFragmentTest {

    /**
     * The two peer numbers differ and neither contains the other, so the substring match in sentTo
     * cannot confuse them.
     */
    private static final String PEER_1 = "37491000002";
    private static final String PEER_2 = "37491000003";

    @Before
    public void signIn() throws Exception {
        EngineStandIn.reset();
        SignedInEngine.install();
        Engine engine = SignedInEngine.register();
        EngineStandIn.receiveMessage(PEER_1, "hi");
        EngineStandIn.receiveMessage(PEER_2, "hello");
        // Polls for up to 5000 ms until PEER_2's conversation exists, so the picker opened later
        // has chats to list; a timeout fails the setup.
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().getConversationByJid(PEER_2) != null));
    }

    @After
    public void close() {
        // pendingMessages is static, so a list left by moreThanThirtySharedMessagesAreRefused
        // would otherwise reach the next test's activity.
        ForwardTransferFragment.Companion.setPendingMessages(null);
        SignedInEngine.uninstall();
        EngineStandIn.reset();
        StandInServer.reset();
    }

    /**
     * Only the body is set; every other field keeps ZangiMessage's defaults.
     */
    private static ZangiMessage text(String body) {
        ZangiMessage message = new ZangiMessage();
        message.setMsg(body);
        return message;
    }

    private static ActivityController<ForwardMessageActivity> open(Intent intent) {
        // Points the caller's intent, extras included, at ForwardMessageActivity inside the
        // Robolectric application.
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), ForwardMessageActivity.class);
        // setup runs create, start and resume, and idling the main looper afterwards runs posted
        // work so the list is filled before the test uses it.
        ActivityController<ForwardMessageActivity> controller = Robolectric.buildActivity(ForwardMessageActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Ticks every recent-chat row of the picker. */
    private static void tickChats(ForwardMessageActivity activity) {
        RecyclerView list = activity.findViewById(R.id.forward_list);
        // Robolectric does not lay views out on its own; without this exact 480x2000 measure and
        // layout, findViewHolderForAdapterPosition would return null for the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only rows whose view type equals CHAT_TYPE's ordinal are clicked; rows of other
            // types are skipped.
            if (list.getAdapter().getItemViewType(i) == ContactItem.ForwardItemType.CHAT_TYPE.ordinal()) {
                list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.forward_list_item_base_layout).performClick();
            }
        }
        // Runs the work posted by the clicks, such as updating the send button, before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean sentTo(String peer, String body) {
        return EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains(peer) && s.contains(body));
    }

    @Test
    public void aMessageIsForwardedToEveryTickedChat() throws Exception {
        ForwardMessageActivity activity = open(new Intent().putExtra(AppConstants.forwardMessageObjectKey, text("forward me"))).get();

        tickChats(activity);
        View send = activity.findViewById(R.id.sand_button);
        // The send button must be visible once the chats are ticked.
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();

        // Both peers must receive the same body within 5000 ms.
        assertTrue(SignedInEngine.within(5000, () -> sentTo(PEER_1, "forward me") && sentTo(PEER_2, "forward me")));
        assertTrue(activity.isFinishing());
    }

    /** The JSON the app sent to peer whose msgType is type, or null. */
    private static org.json.JSONObject sent(String peer, String type) {
        for (String s : EngineStandIn.sentMessages()) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(s);
                // optString gives "" for a missing key, so a message without "to" or "msgType"
                // simply does not match; a sent string that is not JSON fails the test, with that
                // string as the error message.
                if (peer.equals(json.optString("to")) && type.equals(json.optString("msgType"))) return json;
            } catch (org.json.JSONException e) {
                throw new AssertionError(s, e);
            }
        }
        return null;
    }

    /** A forwarded file goes out as that file (its type, text, info and uploaded copy), not as a text. */
    @Test
    public void aForwardedFileKeepsItsTypeInfoAndUploadedFile() throws Exception {
        ZangiMessage file = text("the report");
        // The type is set by FILE's ordinal, but the sent JSON is expected to carry the name
        // "FILE".
        file.setMsgTypeByInt(ZangiMessage.MessageType.FILE.ordinal());
        file.setMsgInfo("thumb");
        file.setExt("pdf");
        file.setFileSize(1234);
        // The remote path belongs to PEER_1's upload; finding it unchanged on PEER_2's copy shows
        // the uploaded file is reused.
        file.setFileRemotePath(PEER_1 + "/msgId1");
        ForwardMessageActivity activity = open(new Intent().putExtra(AppConstants.forwardMessageObjectKey, file)).get();

        tickChats(activity);
        activity.findViewById(R.id.sand_button).performClick();

        assertTrue(SignedInEngine.within(5000, () -> sent(PEER_2, "FILE") != null));
        org.json.JSONObject copy = sent(PEER_2, "FILE");
        assertEquals("the report", copy.getString("msg"));
        assertEquals("thumb", copy.getString("msgInfo"));
        assertEquals("pdf", copy.getString("ext"));
        assertEquals(PEER_1 + "/msgId1", copy.getString("fileRemotePath"));
    }

    /** Credit goes to the number of a chat not saved as a contact, and arrives as a balance message. */
    @Test
    public void creditGoesToAnUnsavedChatsNumberAsABalanceMessage() throws Exception {
        SignedInEngine.onServer(SignedInEngine.ME);
        StandInServer.current().addUser(PEER_1, "other");
        // The sender's balance of 12.50 covers the transfer of 5 requested below.
        StandInServer.current().setBalance(SignedInEngine.ME, new java.math.BigDecimal("12.50"));
        ForwardMessageActivity activity = open(new Intent().putExtra("TYP", 1).putExtra("balanceForTransfer", "5")
                .putExtra("currencyCode", "USD")).get();

        ((androidx.appcompat.widget.SearchView) shadowOf(activity).getOptionsMenu().getItem(0).getActionView()).setQuery(PEER_1, false);
        RecyclerView list = activity.findViewById(R.id.forward_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Exactly one row remains for the typed number.
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The confirm menu item belongs to ConfirmTransferFragment, so the test waits for that
        // fragment before clicking it.
        assertTrue(SignedInEngine.within(5000, () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.zalrebex.zangi.screens.settings.transfer.ConfirmTransferFragment)));
        shadowOf(activity).clickMenuItem(R.id.confirm);

        assertTrue(SignedInEngine.within(10000, () -> sent(PEER_1, "BALANCE_TYPE") != null));
        assertEquals("USD", sent(PEER_1, "BALANCE_TYPE").getString("msgInfo"));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // "5" and "5.00" would not be equal.
        assertEquals(0, new java.math.BigDecimal("5").compareTo(StandInServer.current().balanceOf(PEER_1)));
    }

    @Test
    public void moreThanThirtySharedMessagesAreRefused() throws Exception {
        ArrayList<ZangiMessage> shared = new ArrayList<>();
        // 31 messages, one more than thirty.
        for (int i = 0; i < 31; i++) shared.add(text("shared " + i));
        // Set before the activity opens, because the intent carries no message.
        ForwardTransferFragment.Companion.setPendingMessages(shared);
        ForwardMessageActivity activity = open(new Intent()).get();

        tickChats(activity);
        activity.findViewById(R.id.sand_button).performClick();

        // Waits for the engine to go idle first, so the absence of sends is not checked too early.
        assertTrue(EngineStandIn.awaitIdle(2000));
        assertFalse(EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains("shared ")));
        // A refused share leaves the picker open.
        assertFalse(activity.isFinishing());
    }
}
