/*
 * Checks that SendContactFragment sends a contact card into the chat placed in ConversationHolder,
 * using the contact placed in ContactManager, whose two number entries hold the same number. Setup
 * must run in a fixed order: reset EngineStandIn, install and register the signed-in engine, set
 * the conversation and the contact, and only then attach the fragment to Host and drain the main
 * looper. One test blanks the name field and checks that no sent message names both the peer and
 * the number. The other checks that the stored card is a CONTACT message listing the shared number
 * once.
 */
package com.zalrebex.zangi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.ContactManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.engine.EngineStandIn;

/**
 * Sharing a contact card into a chat: the chat hands over its conversation, the picker the
 * contact (ContactManager), and SendContactFragment sends the card.
 */
@RunWith(RobolectricTestRunner.class)
public class SendContactFragmentTest {

    private static final String PEER = "37491000002";
    private static final String SHARED_NUMBER = "37491000009";
    /**
     * Id given to Host's frame; the fragment is added into the frame by this id.
     */
    private static final int CONTAINER = 0x7f0a7778;

    /** A host with one container, as the picker's BaseFragmentActivity. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Applied before super.onCreate so the activity and its views are built with the app's
            // theme.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(CONTAINER);
            setContentView(frame);
        }
    }

    private SendContactFragment screen;

    @Before
    public void open() throws Exception {
        EngineStandIn.reset();
        SignedInEngine.install();
        Engine engine = SignedInEngine.register();

        Conversation chat = new Conversation();
        chat.createSingleChat(PEER);
        // The conversation and the contact are both in place before the fragment is created, so
        // the screen finds them when it opens.
        ConversationHolder.setConversation(chat);
        ZangiContact contact = new ZangiContact();
        contact.setName("Ann Lee");
        // the address book holds the number twice (two entries, two ids)
        for (long id = 1; id <= 2; id++) {
            ZangiNumber number = new ZangiNumber();
            number.setId(id);
            number.setNumber(SHARED_NUMBER);
            contact.getNumbers().add(number);
        }
        ContactManager.INSTANCE.setContact(contact);

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        screen = new SendContactFragment();
        // commitNow attaches the fragment at once, so screen.getView() is not null in the tests;
        // the idle then runs work it posted to the main thread.
        host.getSupportFragmentManager().beginTransaction().add(CONTAINER, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        ConversationHolder.setConversation(null);
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private static boolean cardSent() {
        // True only if one sent message contains both PEER and SHARED_NUMBER; a message with just
        // one of them does not count.
        return EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains(PEER) && s.contains(SHARED_NUMBER));
    }

    @Test
    public void aCardWithoutANameIsNotSent() throws Exception {
        ((EditText) screen.getView().findViewById(R.id.send_contact_edit_text)).setText("");
        screen.getView().findViewById(R.id.send_contact_floating_btn).performClick();

        // Requires the engine to finish its queued work within 2000 ms, so the absence checked
        // next is not just a send that has not happened yet.
        assertTrue(EngineStandIn.awaitIdle(2000));
        assertFalse(cardSent());
    }

    @Test
    public void aNumberHeldTwiceGoesOnTheCardOnce() throws Exception {
        screen.getView().findViewById(R.id.send_contact_floating_btn).performClick();

        // Polls for up to 5000 ms until a message for PEER is stored.
        assertTrue(SignedInEngine.within(5000, () -> Engine.getInstance().getStorageService().getLastMessage(PEER) != null));
        ZangiMessage card = Engine.getInstance().getStorageService().getLastMessage(PEER);
        assertEquals(ZangiMessage.MessageType.CONTACT, card.getMsgType());
        // The message info parses as a JSON array; a length of 1 means the two entries holding
        // SHARED_NUMBER became one. The info string itself is the failure message.
        assertEquals(card.getMsgInfo(), 1, new JSONArray(card.getMsgInfo()).length());
    }
}
