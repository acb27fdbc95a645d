/*
 * Drives home's chats tab for a signed-in user under Robolectric. Each test starts from the engine
 * HomeActivityTest.startRegistered returns, with one received message from PEER already stored,
 * and takes home's first pager page as the chat list. Tests act on rows, the selection bar, search
 * and the opened chat. Storage, list and title changes land asynchronously, so results are polled
 * with SignedInEngine.within rather than read once. The engine, home and chats fields are shared
 * by all tests; teardown clears the static search query and resets the engine, server and sign-in
 * state.
 */
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApp;
import com.zalrebex.zangi.adapter.ConversationListAdapter;
import com.zalrebex.zangi.adapter.MainPagerAdapter;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.HomeActivityTest;
import com.zalrebex.zangi.addcontact.AddContact;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.contacts.ContactInfoScreenTest;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.contacts.CreateGroupFromContactTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The chats tab as home opens it for a signed-in user: selecting chats by long press and acting
 * on them from the selection bar, opening one, and the search across chats, contacts and messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class ChatListTest {

    /**
     * Jid of the chat every test starts with, written without a plus, so shown titles and contact
     * numbers are compared against "+" + PEER.
     */
    private static final String PEER = "37491000002";
    /**
     * A second user, registered on the server and added to the address book only by the tests that
     * need her; no chat with her exists after setup.
     */
    private static final String HELGA = "37491000009";

    /**
     * All three are set anew by openChats before each test and read by every test.
     */
    private Engine engine;
    private HomeActivity home;
    private SmsFragment chats;

    @Before
    public void openChats() throws Exception {
        // The engine returned here is the one whose storage the tests query for conversations,
        // messages and unread counts.
        engine = HomeActivityTest.startRegistered();

        // receiveMessage returns the message id, which is polled for in storage for up to 20
        // seconds, so the chat exists before home builds its list.
        String msgId = EngineStandIn.receiveMessage(PEER, "hello world");
        assertTrue(SignedInEngine.within(20000, () -> engine.getStorageService().getMessageById(msgId) != null));

        home = HomeActivityTest.startHome();
        ViewPager pager = home.findViewById(R.id.pager);
        // Page 0 of home's pager is taken as the chat list; all row lookups, searches and bar
        // actions below go through it.
        chats = (SmsFragment) ((MainPagerAdapter) pager.getAdapter()).getFragmentAt(0);
        // Even with the message stored, the row appears later, so this waits until PEER's row is
        // shown before any test touches it.
        assertTrue(SignedInEngine.within(5000, () -> rowOf(chats.getView(), PEER) != null));
    }

    @After
    public void stop() {
        // the chat list's search query is a static: left set, the next test's chat list would reload
        // each changed chat as a search hit (storing it again once deleted)
        SmsFragment.currentSearchQuery = "";
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.uninstall();
    }

    /**
     * Delegates to HomeActivityTest.rowOf; the polls compare its result with null, as the row is
     * missing until the list has loaded it.
     */
    private static ConversationListItem rowOf(View view, String jid) {
        return HomeActivityTest.rowOf(view, jid);
    }

    @Test
    public void aLongPressSelectsTheChatAndTheBarPinsIt() throws Exception {
        ConversationListItem row = rowOf(chats.getView(), PEER);
        // The long press selects the row and turns on selection mode, which the next two
        // assertions check.
        row.performLongClick();

        assertTrue(row.isSelected());
        assertTrue(chats.isSelectionActive() && chats.isSelected(PEER));

        // nothing pinned yet: the bar's pin button is UNPIN_MESSAGE_BUTTON's slot (pin icon)
        chats.buttonsClick(SmsFragment.MessageButton.UNPIN_MESSAGE_BUTTON.id);

        // Acting from the bar ends selection mode; the pin itself is written to storage later, so
        // the conversation is polled until it reports pinned.
        assertFalse(chats.isSelectionActive());
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().findConversation(PEER).isPinned()));
    }

    @Test
    public void aTapInSelectionModeTogglesInsteadOfOpening() throws Exception {
        ConversationListItem row = rowOf(chats.getView(), PEER);
        row.performLongClick();
        // With the chat already selected, this tap deselects it; as it was the only selected chat,
        // selection mode ends and no chat opens.
        row.performClick();

        assertFalse(row.isSelected());
        assertFalse(chats.isSelectionActive());
    }

    /** The search lists the stored messages that match under the messages title. */
    @Test
    public void theSearchFindsAStoredMessage() throws Exception {
        // "hel" is a prefix of the stored "hello world", so the message is expected among the
        // hits.
        chats.searchItems("hel");

        // Both the messages section title and the message itself must be in the list items; the
        // message is matched by its text, not its position.
        assertTrue(SignedInEngine.within(5000, () -> chats.getListItems().contains(com.zalrebex.zangi.core.enums.MediaType.TITLE_MESSAGES)
                && chats.getListItems().stream().anyMatch(o -> o instanceof com.zalrebex.zangi.core.model.sms.ZangiMessage
                && "hello world".equals(((com.zalrebex.zangi.core.model.sms.ZangiMessage) o).getMsg()))));
    }

    @Test
    public void aSearchWithNoHitsShowsNoResults() throws Exception {
        chats.searchItems("zzzz");

        assertTrue(SignedInEngine.within(5000, () -> chats.getListItems().isEmpty()));
        // An empty list alone would also hold before results arrive, so the shown no-results text
        // is checked as well.
        android.widget.TextView title = chats.getView().findViewById(R.id.no_messages_title_text);
        assertTrue(SignedInEngine.within(5000, () -> chats.getString(R.string.no_found_results).contentEquals(title.getText())));
    }

    @Test
    public void theSelectedChatsAreDeletedOnlyAfterConfirming() throws Exception {
        rowOf(chats.getView(), PEER).performLongClick();
        chats.buttonsClick(SmsFragment.MessageButton.DELETE_MESSAGE_BUTTON.id);
        // The delete button only asks; the conversation is still stored until the dialog is
        // confirmed.
        assertTrue(engine.getStorageService().findConversation(PEER) != null);

        // Accepts the confirmation dialog the delete button opened; only then is the conversation
        // polled for removal.
        HomeActivityTest.confirm();

        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().findConversation(PEER) == null));
        assertFalse(chats.isSelectionActive());
    }

    @Test
    public void aTapOnAChatOpensIt() throws Exception {
        // a tap within a second of the last launch is ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rowOf(chats.getView(), PEER).performClick();
        // Idling the main looper lets the tap's launch run, so the chat screen exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The opened chat is read from ConversationHolder's static active conversation rather than
        // from a started activity.
        ChatFragment chat = ConversationHolder.ActiveConversation.getCurrentChatScreen();
        assertEquals(PEER, chat.getConversation().getConversationJid());
        // The chat's adapter holds setup's message, found by text among any others.
        assertTrue(chat.adapter.getMessages().stream().anyMatch(m -> "hello world".equals(m.getMsg())));
        // Titled with the peer (no contact saved: the number)
        assertEquals("+" + PEER, chat.toolBar.getConversationTitle().toString());
    }

    /** From a chat, its title opens the details of the number, not a contact; saved there under a name, the chat and its row show the name. */
    @Test
    public void anUnsavedNumberIsSavedFromItsChatsTitle() throws Exception {
        // Same two-second wait as in aTapOnAChatOpensIt, so this tap is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rowOf(chats.getView(), PEER).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment chat = ConversationHolder.ActiveConversation.getCurrentChatScreen();

        chat.toolBar.getTitleLayout().performClick();
        // Home's controller is paused and stopped while the contact screens are shown, and
        // restarted and resumed after the contact is saved, as a switch to another activity would
        // do.
        HomeActivityTest.started.pause().stop();
        android.app.Application app = home.getApplication();
        android.app.Activity info = Robolectric.buildActivity(ContactInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().visible().get();
        // Only the digits of each shown text are compared, so the number is found however it is
        // formatted.
        assertTrue(SignedInEngine.within(5000, () -> ContactInfoScreenTest.find(info, android.widget.TextView.class,
                t -> t.getText().toString().replaceAll("\\D", "").equals(PEER)) != null));
        View create = ContactInfoScreenTest.withText(info, info.getString(R.string.create_new_contact));
        // The view holding the label may not take clicks itself; this walks up its parents to the
        // first one with a click listener.
        while (!create.hasOnClickListeners()) {
            create = (View) create.getParent();
        }
        create.performClick();
        android.content.Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AddContact.class.getName(), add.getComponent().getClassName());
        AddContact form = Robolectric.buildActivity(AddContact.class, add).setup().get();
        // Contact and storage writes are granted before the form is saved, so saving is not
        // stopped by a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((android.widget.EditText) form.findViewById(R.id.add_contact_first_name_id)).setText("Lilit");
        // The confirm menu item saves the contact named Lilit for PEER's number; after that both
        // the chat title and the row are polled for that name.
        shadowOf(form).clickMenuItem(R.id.confirm_contact);
        info.finish();
        HomeActivityTest.started.restart().resume();

        assertTrue(SignedInEngine.within(5000, () -> "Lilit".equals(chat.toolBar.getConversationTitle().toString().trim())));
        // Back closes the chat so the list row can be checked.
        home.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(SignedInEngine.within(5000, () -> "Lilit".equals(rowOf(chats.getView(), PEER).getNameView().getText().toString().trim())));
    }

    /** A chat opened and closed is read: its row and the Messages tab's badge lose their counts. */
    @Test
    public void anOpenedChatIsMarkedRead() throws Exception {
        // A second message on top of setup's unread one, so the row's count is expected to read 2.
        EngineStandIn.receiveMessage(PEER, "are you there?");
        assertTrue(SignedInEngine.within(5000, () -> "2".contentEquals(rowOf(chats.getView(), PEER).getUnreadCountView().getText())));
        // The Messages tab's badge is the second child of tab 0's custom view; it is kept to check
        // its visibility after reading.
        View badge = ((android.view.ViewGroup) HomeActivity.tabLayout.getTabAt(0).getCustomView()).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rowOf(chats.getView(), PEER).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Back closes the chat; reading happens on open or close, so the count is polled
        // afterwards.
        home.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));

        assertTrue(SignedInEngine.within(5000, () -> rowOf(chats.getView(), PEER).getUnreadCountView().getVisibility() != View.VISIBLE));
        // Storage and the row must agree: zero unread for PEER and the tab badge gone.
        assertEquals(0, engine.getStorageService().findConversation(PEER).getUnreadSmsCount());
        assertEquals(View.GONE, badge.getVisibility());
        // The read chat's row is named as its title (an unsaved number: the number); a saved contact's: anUnsavedNumberIsSavedFromItsChatsTitle
        assertEquals("+" + PEER, rowOf(chats.getView(), PEER).getNameView().getText().toString());
    }

    /** Home's new-chat button asks whom to write to (the contact picker); the first text goes to the picked contact. */
    @Test
    public void theNewChatButtonPicksTheContactAndTheFirstTextGoesToThem() throws Exception {
        // Helga is registered on the server and saved in the address book; the contact check then
        // marks her as an app user, polled until the app's contact list is non-empty.
        StandInServer.current().addUser(HELGA, "other");
        ContactsStandIn.add("Helga Petrosyan", "+" + HELGA);
        engine.getContactService().triggerContactCheck();
        assertTrue(SignedInEngine.within(10000, () -> !engine.getContactService().getZangiContacts().isEmpty()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        home.findViewById(R.id.fabButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent started = shadowOf(home).getNextStartedActivity();
        // The ternary turns a missing start into a failed equality instead of an exception; the
        // picker is BaseFragmentActivity hosting ContactsTabFragment.
        assertEquals(ContactsTabFragment.class, started == null ? null : started.getSerializableExtra(BaseFragmentActivity.FRAGMENT_NAME));
        BaseFragmentActivity picker = Robolectric.buildActivity(BaseFragmentActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's list is the first child of its first fragment's view.
        RecyclerView list = (RecyclerView) ((android.view.ViewGroup) picker.getSupportFragmentManager().getFragments().get(0).getView()).getChildAt(0);
        assertTrue(SignedInEngine.within(5000, () -> CreateGroupFromContactTest.rowOf(list, "Helga Petrosyan") != null));
        CreateGroupFromContactTest.rowOf(list, "Helga Petrosyan").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Picking a contact finishes the picker and makes the chat with her the active one.
        assertTrue(picker.isFinishing());
        ChatFragment chat = ConversationHolder.ActiveConversation.getCurrentChatScreen();
        assertEquals(HELGA, chat.getConversation().getConversationJid());
        chat.bottomSheet.getMessageInput().setText("hi Helga");
        chat.bottomSheet.getSendButton().performClick();
        // Any sent entry holding both her number and the text counts as the message going to her.
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(s -> s.contains(HELGA) && s.contains("hi Helga"))));
    }

    /** The search lists a contact who uses the app (the contact sync marks her), and a tap on her opens her chat. */
    @Test
    public void theSearchFindsAContactWhoUsesTheAppAndOpensTheChatWithThem() throws Exception {
        StandInServer.current().addUser(HELGA, "other");
        ContactsStandIn.add("Helga Petrosyan", "+" + HELGA);
        engine.getContactService().triggerContactCheck();
        assertTrue(SignedInEngine.within(10000, () -> !engine.getContactService().getZangiContacts().isEmpty()));

        chats.searchItems("hel");
        // Search results arrive asynchronously, so helga() is polled; it is called again at each
        // later use because the list may have changed.
        assertTrue(SignedInEngine.within(10000, () -> helga() >= 0));
        RecyclerView list = (RecyclerView) chats.getView().findViewById(R.id.tab_sms_recycler_view);
        // Scrolling first makes the row at that position bound, so
        // findViewHolderForAdapterPosition returns a holder to click.
        list.scrollToPosition(helga());
        // a tap within a second of the last launch is ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.findViewHolderForAdapterPosition(helga()).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(HELGA, ConversationHolder.ActiveConversation.getCurrentChatScreen().getConversation().getConversationJid());
    }

    /** A chat that comes in while the list shows section titles goes at the top of the chats' section. */
    @Test
    public void aNewChatGoesBelowItsSectionTitle() throws Exception {
        // A separate adapter over the fragment, filled by hand so the section titles are present
        // regardless of what the fragment shows.
        ConversationListAdapter adapter = new ConversationListAdapter(chats, null);
        Conversation peer = engine.getStorageService().findConversation(PEER);
        adapter.updateItems(new ArrayList<>(Arrays.asList(MediaType.TITLE_CHAT_CONTACTS, peer, MediaType.TITLE_OTHER_CONTACTS)), "");
        // a chat with Helga begun
        engine.getStorageService().getConversationByJid(HELGA);

        // With the chat now in storage, this update adds Helga's chat to the three given items,
        // giving four.
        adapter.updateConversation(HELGA, false);

        List<Object> items = adapter.getItems();
        // From [TITLE_CHAT_CONTACTS, peer, TITLE_OTHER_CONTACTS], the new chat lands between the
        // titles: the chats title stays at 0, both chats follow, and the other-contacts title
        // moves to 3.
        assertEquals(4, items.size());
        assertEquals(MediaType.TITLE_CHAT_CONTACTS, items.get(0));
        assertTrue(items.contains(peer) && items.stream().anyMatch(o -> o instanceof Conversation && HELGA.equals(((Conversation) o).getConversationJid())));
        assertEquals(MediaType.TITLE_OTHER_CONTACTS, items.get(3));
    }

    /** The position of the contact (Helga, the only one) in the chat list's search results, or -1. */
    private int helga() {
        // The first ZangiContact in the results is taken as Helga, as she is the only contact
        // these tests add.
        List<Object> items = chats.getListItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ZangiContact) {
                return i;
            }
        }
        return -1;
    }
}
