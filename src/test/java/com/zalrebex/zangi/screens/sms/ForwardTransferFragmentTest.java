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

/**
 * The forward picker as the chat's "forward" opens it (ForwardMessageActivity with the message in
 * the intent), signed in, with two chats the peers started.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardTransferFragmentTest {

    private static final String PEER_1 = "37491000002";
    private static final String PEER_2 = "37491000003";

    @Before
    public void signIn() throws Exception {
        EngineStandIn.reset();
        SignedInEngine.install();
        Engine engine = SignedInEngine.register();
        EngineStandIn.receiveMessage(PEER_1, "hi");
        EngineStandIn.receiveMessage(PEER_2, "hello");
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().getConversationByJid(PEER_2) != null));
    }

    @After
    public void close() {
        ForwardTransferFragment.Companion.setPendingMessages(null);
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private static ZangiMessage text(String body) {
        ZangiMessage message = new ZangiMessage();
        message.setMsg(body);
        return message;
    }

    private static ActivityController<ForwardMessageActivity> open(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), ForwardMessageActivity.class);
        ActivityController<ForwardMessageActivity> controller = Robolectric.buildActivity(ForwardMessageActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Ticks every recent-chat row of the picker. */
    private static void tickChats(ForwardMessageActivity activity) {
        RecyclerView list = activity.findViewById(R.id.forward_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == ContactItem.ForwardItemType.CHAT_TYPE.ordinal()) {
                list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.forward_list_item_base_layout).performClick();
            }
        }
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
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();

        assertTrue(SignedInEngine.within(5000, () -> sentTo(PEER_1, "forward me") && sentTo(PEER_2, "forward me")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreThanThirtySharedMessagesAreRefused() throws Exception {
        ArrayList<ZangiMessage> shared = new ArrayList<>();
        for (int i = 0; i < 31; i++) shared.add(text("shared " + i));
        ForwardTransferFragment.Companion.setPendingMessages(shared);
        ForwardMessageActivity activity = open(new Intent()).get();

        tickChats(activity);
        activity.findViewById(R.id.sand_button).performClick();

        assertTrue(EngineStandIn.awaitIdle(2000));
        assertFalse(EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains("shared ")));
        assertFalse(activity.isFinishing());
    }
}
