package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApp;
import com.zalrebex.zangi.adapter.MainPagerAdapter;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.HomeActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The chats tab as home opens it for a signed-in user: selecting chats by long press and acting
 * on them from the selection bar, and the search.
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
        assertTrue(SignedInEngine.within(5000, () -> rowOf(chats.getView(), PEER) != null));
    }

    @After
    public void stop() {
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.uninstall();
    }

    private static ConversationListItem rowOf(View view, String jid) {
        return com.zalrebex.zangi.screens.HomeActivityTest.rowOf(view, jid);
    }

    @Test
    public void aLongPressSelectsTheChatAndTheBarPinsIt() throws Exception {
        ConversationListItem row = rowOf(chats.getView(), PEER);
        row.performLongClick();

        assertTrue(row.isSelected());
        assertTrue(chats.isSelectionActive() && chats.isSelected(PEER));

        // nothing pinned yet: the bar's pin button is UNPIN_MESSAGE_BUTTON's slot (pin icon)
        chats.buttonsClick(SmsFragment.MessageButton.UNPIN_MESSAGE_BUTTON.id);

        assertFalse(chats.isSelectionActive());
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().findConversation(PEER).isPinned()));
    }

    @Test
    public void aTapInSelectionModeTogglesInsteadOfOpening() throws Exception {
        ConversationListItem row = rowOf(chats.getView(), PEER);
        row.performLongClick();
        row.performClick();

        assertFalse(row.isSelected());
        assertFalse(chats.isSelectionActive());
    }

    /** D1: the search lists the stored messages that match under the messages title. */
    @Test
    public void theSearchFindsAStoredMessage() throws Exception {
        chats.searchItems("hel");

        assertTrue(SignedInEngine.within(5000, () -> chats.getListItems().contains(com.zalrebex.zangi.core.enums.MediaType.TITLE_MESSAGES)
                && chats.getListItems().stream().anyMatch(o -> o instanceof com.zalrebex.zangi.core.model.sms.ZangiMessage
                && "hello world".equals(((com.zalrebex.zangi.core.model.sms.ZangiMessage) o).getMsg()))));
    }

    @Test
    public void aSearchWithNoHitsShowsNoResults() throws Exception {
        chats.searchItems("zzzz");

        assertTrue(SignedInEngine.within(5000, () -> chats.getListItems().isEmpty()));
        android.widget.TextView title = chats.getView().findViewById(R.id.no_messages_title_text);
        assertTrue(SignedInEngine.within(5000, () -> chats.getString(R.string.no_found_results).contentEquals(title.getText())));
    }

}
