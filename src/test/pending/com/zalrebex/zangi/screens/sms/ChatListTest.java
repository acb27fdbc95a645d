// Pending: the tap opening the chat (aTapOnAChatOpensIt: in a whole-suite run the opened chat had no conversation once, not traced); the delete confirmation (theSelectedChatsAreDeletedOnlyAfterConfirming: now and then the chat is still stored 5 s after Delete, line 144 of the first version; passed in 3 of 4 runs, not traced) and the contact search (theSearchFindsContacts, aContactFoundBySearchOpensTheChatWithThem): Helga is synced as an app user (getZangiContacts) yet the list never shows her: ContactSyncService.searchContacts("hel", 1, true) gave none (the stored contact row had zangi=0, which it requires; its import saves the contact flag the server sends, and the stand-in server marks only numbers; marking the contact too (StandInServer.annotate) was tried and the search still came back empty): not traced in time.
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApp;
import com.zalrebex.zangi.adapter.MainPagerAdapter;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.HomeActivity;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The chats tab as home opens it for a signed-in user: selecting chats by long press and acting
 * on them from the selection bar, and the search across chats, contacts and messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class ChatListTest {

    private static final String PEER = "37491000002";

    private Engine engine;
    private SmsFragment chats;

    @Before
    public void openChats() throws Exception {
        ContactsStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Helga, a contact of the user's, signed up on the server
        StandInServer.current().addUser("37491000009", "other");
        SignedInEngine.startApp(true);
        assertTrue(SignedInEngine.within(20000, () -> Engine.getInstance().getSignallingService().isRegistered()));
        engine = Engine.getInstance();

        String msgId = EngineStandIn.receiveMessage(PEER, "hello world");
        assertTrue(SignedInEngine.within(20000, () -> engine.getStorageService().getMessageById(msgId) != null));

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = home.findViewById(R.id.pager);
        chats = (SmsFragment) ((MainPagerAdapter) pager.getAdapter()).getFragmentAt(0);
        // home is in the foreground: the app's tracker says so only to the first test's application in this JVM
        engine.setBackgroundMode(false);
        assertTrue(SignedInEngine.within(5000, () -> rowOf(chats.getView(), PEER) != null));
    }

    @After
    public void stop() {
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.uninstall();
    }

    private static ConversationListItem rowOf(View view, String jid) {
        if (view instanceof ConversationListItem) {
            Conversation conversation = ((ConversationListItem) view).getConversation();
            return conversation != null && jid.equals(conversation.getConversationJid()) ? (ConversationListItem) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ConversationListItem row = rowOf(((ViewGroup) view).getChildAt(i), jid);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    @Test
    public void theSelectedChatsAreDeletedOnlyAfterConfirming() throws Exception {
        rowOf(chats.getView(), PEER).performLongClick();
        chats.buttonsClick(SmsFragment.MessageButton.DELETE_MESSAGE_BUTTON.id);
        assertTrue(engine.getStorageService().findConversation(PEER) != null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().findConversation(PEER) == null));
        assertFalse(chats.isSelectionActive());
    }

    @Test
    public void theSearchFindsContacts() throws Exception {
        addHelga();

        chats.searchItems("hel");

        assertTrue(SignedInEngine.within(10000, () -> chats.getListItems().stream().anyMatch(o -> o instanceof ZangiContact && "Helga Petrosyan".equals(((ZangiContact) o).getName()))));
    }

    @Test
    public void aContactFoundBySearchOpensTheChatWithThem() throws Exception {
        addHelga();
        chats.searchItems("hel");
        assertTrue(SignedInEngine.within(10000, () -> helga() >= 0));

        RecyclerView list = (RecyclerView) chats.getView().findViewById(R.id.tab_sms_recycler_view);
        list.scrollToPosition(helga());
        // a tap within a second of the last launch is ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.findViewHolderForAdapterPosition(helga()).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ChatFragment chat = ConversationHolder.ActiveConversation.getCurrentChatScreen();
        assertEquals("37491000009", chat.getConversation().getConversationJid());
    }

    /** Helga joins the phone's contacts, and the app's contact check finds her on the server. */
    private void addHelga() throws InterruptedException {
        ContactsStandIn.add("Helga Petrosyan", "+37491000009");
        engine.getContactService().triggerContactCheck();
        assertTrue(SignedInEngine.within(10000, () -> !engine.getContactService().getZangiContacts().isEmpty()));
    }

    private int helga() {
        List<Object> items = chats.getListItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ZangiContact && "Helga Petrosyan".equals(((ZangiContact) items.get(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aTapOnAChatOpensIt() throws Exception {
        // a tap within a second of the last launch is ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rowOf(chats.getView(), PEER).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ChatFragment chat = ConversationHolder.ActiveConversation.getCurrentChatScreen();
        assertEquals(PEER, chat.getConversation().getConversationJid());
        assertTrue(chat.adapter.getMessages().stream().anyMatch(m -> "hello world".equals(m.getMsg())));
    }
}
