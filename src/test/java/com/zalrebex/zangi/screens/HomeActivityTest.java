/*
 * Starts the app signed in with readable phone contacts, waits for registration, then builds
 * HomeActivity through Robolectric and drives its tabs. Messages, missed calls and phone contacts
 * are fed in through EngineStandIn, StandInServer and ContactsStandIn before Home opens; most
 * tests then poll with SignedInEngine.within until the lists reflect them and act through dialogs,
 * rows and the toolbar search. startRegistered, startHome, confirm and rowOf are public and
 * static, and startHome keeps the last ActivityController in a static field; stop resets
 * EngineStandIn and StandInServer and uninstalls the engine after each test.
 */
package com.zalrebex.zangi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApp;
import com.zalrebex.zangi.adapter.ContactAdapter;
import com.zalrebex.zangi.addcontact.AddContact;
import com.zalrebex.zangi.adapter.MainPagerAdapter;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.screens.contacts.MultiSelectFragment;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.contacts.CreateGroupFromContactTest;
import com.zalrebex.zangi.screens.recent.RecentListScreen;
import com.zalrebex.zangi.screens.sms.SmsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * Home as the app opens it for a signed-in user: its four tabs, and the
 * chats, calls and contacts tabs doing their jobs with the engine, server and contacts stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class HomeActivityTest {

    private static final String PEER = "37491000002";
    /**
     * Key under which Home keeps the selected tab in the navigator's saved state; one test writes
     * 2 here before opening Home, another reads 1 back after selecting the calls tab.
     */
    private static final String TAB = "com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION";

    private Engine engine;
    private HomeActivity home;
    /**
     * Home's ViewPager, set by openHome; tab() reads fragments through its adapter.
     */
    private ViewPager pager;

    @Before
    public void signIn() throws Exception {
        engine = startRegistered();
    }

    /** The app's start for a signed-in user, the phone's contacts readable; returns once the engine is registered. */
    public static Engine startRegistered() throws InterruptedException {
        // Contacts are installed and READ_CONTACTS granted before startApp, so the engine starts
        // with contacts readable.
        ContactsStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Engine engine = SignedInEngine.startApp(true);
        // Allows 20000 ms for registration, four times the 5000 ms most waits below use.
        assertTrue(SignedInEngine.within(20000, engine.getSignallingService()::isRegistered));
        return engine;
    }

    @After
    public void stop() {
        engine.getSignallingService().isSuspended();
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.uninstall();
    }

    private void openHome() {
        home = startHome();
        pager = home.findViewById(R.id.pager);
    }

    /** The last Home started, to cover it with another screen and come back (pause, stop, restart, resume). */
    public static org.robolectric.android.controller.ActivityController<HomeActivity> started;

    /** Home, as the splash opens it for a signed-in user (StartRunner follows that route). */
    public static HomeActivity startHome() {
        // setup drives create, start, resume and visible; the controller is kept in started so a
        // caller can pause, stop and resume this same Home.
        started = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = started.get();
        // Idles the main looper so work Home posts during start-up has run before callers inspect
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private Object tab(int position) {
        // Reads the fragment MainPagerAdapter holds for a position; 0 is chats, 1 calls, 2
        // contacts, as the first test asserts.
        return ((MainPagerAdapter) pager.getAdapter()).getFragmentAt(position);
    }

    /** Presses the positive button of the dialog shown last. */
    public static void confirm() {
        // Expects the latest dialog to be an androidx AlertDialog, else the cast fails; idling
        // afterwards lets work posted by the click run.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chat list's row of jid under view, or null. */
    public static ConversationListItem rowOf(View view, String jid) {
        // Depth-first search of the view tree: a ConversationListItem matches only if its
        // conversation's jid equals jid; any other ViewGroup is searched child by child and the
        // first match wins.
        if (view instanceof ConversationListItem) {
            Conversation conversation = ((ConversationListItem) view).getConversation();
            // A row with no conversation bound does not match.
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
    public void homeOpensOnTheSavedTabWithItsFourTabs() {
        // Tab 2 is saved before Home starts, so Home opens on contacts and the toolbar title
        // follows it.
        engine.getNavigator().getSavedState().putInt(TAB, 2);
        openHome();

        // tabLayout is a static field of HomeActivity; four tabs are expected though only the
        // first three fragments are checked.
        assertEquals(4, HomeActivity.tabLayout.getTabCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(home.getString(R.string.indicator_contacts), home.getSupportActionBar().getTitle().toString());
        assertTrue(tab(0) instanceof SmsFragment);
        assertTrue(tab(1) instanceof RecentListScreen);
        assertTrue(tab(2) instanceof ContactsTabFragment);
    }

    @Test
    public void selectingATabShowsItsPageAndRemembersIt() {
        openHome();
        // Selecting tab 1 must move the pager, store 1 under TAB and retitle the bar as recent.
        HomeActivity.tabLayout.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, engine.getNavigator().getSavedState().getInt(TAB, 0));
        assertEquals(home.getString(R.string.indicator_recent), home.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void theChatsTabShowsAReceivedChatWithItsUnreadCountAndDeletesIt() throws Exception {
        // The message is received and stored before Home opens, so the chat list has it when it
        // first loads.
        String msgId = EngineStandIn.receiveMessage(PEER, "hi there");
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().getMessageById(msgId) != null));
        openHome();
        SmsFragment chats = (SmsFragment) tab(0);
        assertTrue(SignedInEngine.within(5000, () -> rowOf(chats.getView(), PEER) != null));

        ConversationListItem row = rowOf(chats.getView(), PEER);
        assertEquals("1", row.getUnreadCountView().getText().toString());
        assertEquals("hi there", row.getLastMessageView().getText().toString());

        // The dialog takes the conversation's index in the fragment's list, found from the row's
        // conversation; confirm presses Delete, and both storage and the list must drop the chat.
        chats.showDeleteDialog(chats.getListItems().indexOf(row.getConversation()));
        confirm();
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().findConversation(PEER) == null));
        assertTrue(SignedInEngine.within(5000, () -> rowOf(chats.getView(), PEER) == null));
    }

    @Test
    public void theCallsTabShowsAMissedCallAndClearAllEmptiesIt() throws Exception {
        EngineStandIn.missedCall(PEER, "Peer");
        // Waits for the single recent entry before opening Home.
        assertTrue(SignedInEngine.within(5000, () -> engine.getRecentService().getRecentChats(false).size() == 1));
        // the engine's thread counts the call just after storing it
        assertTrue(SignedInEngine.within(5000, () -> BadgeManager.INSTANCE.getStoredCount() == 1));
        openHome();
        HomeActivity.tabLayout.getTabAt(1).select();
        RecentListScreen calls = (RecentListScreen) tab(1);
        assertTrue(SignedInEngine.within(5000, () -> calls.getAdapter().getItemCount() == 1));
        // The stored badge count goes from 1 to 0 once the calls tab is shown.
        assertEquals(0, BadgeManager.INSTANCE.getStoredCount());

        // clearCalls shows a dialog; confirm accepts it, after which the adapter and the recent
        // service must both be empty.
        calls.clearCalls();
        confirm();
        assertTrue(SignedInEngine.within(5000, () -> calls.getAdapter().getItemCount() == 0));
        assertTrue(engine.getRecentService().getRecentChats(false).isEmpty());
    }

    /** A missed call posts a notification naming the caller; tapping it opens Home on the calls tab. */
    @Test
    public void aMissedCallsNotificationOpensTheCallsTab() throws Exception {
        EngineStandIn.missedCall(PEER, "Peer");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification's text is the name passed to missedCall, and its content intent must
        // start Home on page 1.
        assertTrue(SignedInEngine.within(5000, () -> shadowOf(notifications).size() == 1));
        Notification missed = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Peer", shadowOf(missed).getContentText().toString());

        // Builds Home from the intent saved in the notification's PendingIntent, as tapping it
        // would deliver.
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(missed.contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    /** A long press on a row of the calls tab asks, and Delete removes that number's calls only. */
    @Test
    public void aLongPressedCallIsDeletedAfterConfirming() throws Exception {
        EngineStandIn.missedCall(PEER, "Peer");
        EngineStandIn.missedCall("37491000003", "Other");
        assertTrue(SignedInEngine.within(5000, () -> engine.getRecentService().getRecentChats(false).size() == 2));
        openHome();
        HomeActivity.tabLayout.getTabAt(1).select();
        RecentListScreen calls = (RecentListScreen) tab(1);
        // The calls screen's view is a ScreenTabRecentView whose recyclerView field holds the
        // list; waiting for a holder at position 1 means both calls are bound.
        RecyclerView list = ((com.zalrebex.zangi.screens.recent.ScreenTabRecentView) calls.getView()).recyclerView;
        assertTrue(SignedInEngine.within(5000, () -> list.findViewHolderForAdapterPosition(1) != null));
        // The row for PEER is picked by checking whether group 0's key contains it, so either
        // order of the two groups works.
        int peer = calls.getAdapter().getRecentGroup(0).getKey().contains(PEER) ? 0 : 1;

        list.findViewHolderForAdapterPosition(peer).itemView.performLongClick();
        // After the long press both calls remain; only confirm deletes, and then only PEER's
        // calls.
        assertEquals(2, engine.getRecentService().getRecentChats(false).size());
        confirm();

        assertTrue(SignedInEngine.within(5000, () -> calls.getAdapter().getItemCount() == 1));
        assertTrue(engine.getRecentService().getRecentChats(false).get(0).getKey().contains("37491000003"));
    }

    @Test
    public void theContactsTabListsThePhoneContactsMarksAppUsersAndSearchesThem() throws Exception {
        // Registers PEER on the server so the contact check can mark Anna, whose number is +PEER,
        // as an app user, while Boris's number is not registered.
        SignedInEngine.onServer(PEER);
        ContactsStandIn.add("Anna Petrosyan", "+" + PEER);
        ContactsStandIn.add("Boris Sargsyan", "+37491000009");
        openHome();
        // the check runs while a screen of the app is in the foreground
        engine.getContactService().triggerContactCheck();
        HomeActivity.tabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) ((ContactsTabFragment) tab(2)).getView();
        // Contacts tab root: child 0 is the contact list, child 1 the empty-results text checked
        // below.
        RecyclerView list = (RecyclerView) root.getChildAt(0);
        ContactAdapter adapter = (ContactAdapter) list.getAdapter();
        // names joins display names with newlines, so contains matches a name as a substring of
        // that text.
        assertTrue(SignedInEngine.within(5000, () -> names(adapter).contains("Anna Petrosyan") && names(adapter).contains("Boris Sargsyan")));
        // a contact who does not use the app gets the invite label, the app user none
        assertEquals(View.GONE, labelOf(list, "Anna Petrosyan"));
        assertEquals(View.VISIBLE, labelOf(list, "Boris Sargsyan"));

        MenuItem search = null;
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // The search item is the menu item whose action view is a SearchView; if several are, the
        // last one is kept.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() instanceof SearchView) {
                search = menu.getItem(i);
            }
        }
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Bor", false);
        // "Bor" filters Anna out while Boris stays; "zoya" below matches no one, which shows the
        // empty text.
        assertTrue(SignedInEngine.within(5000, () -> !names(adapter).contains("Anna Petrosyan")));
        assertTrue(names(adapter).contains("Boris Sargsyan"));

        ((SearchView) search.getActionView()).setQuery("zoya", false);
        TextView empty = (TextView) root.getChildAt(1);
        assertTrue(SignedInEngine.within(5000, () -> empty.getVisibility() == View.VISIBLE));
        assertEquals(home.getString(R.string.no_found_results), empty.getText().toString());
    }

    /** The contacts tab's invite row offers an invitation by SMS or by e-mail; the e-mail is the app's invitation, sent through a chooser. */
    @Test
    public void theInviteRowSendsTheInvitationByEMail() throws Exception {
        ContactsStandIn.add("Boris Sargsyan", "+37491000009");
        openHome();
        HomeActivity.tabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ContactsTabFragment) tab(2)).getView()).getChildAt(0);
        ContactAdapter adapter = (ContactAdapter) list.getAdapter();
        assertTrue(SignedInEngine.within(5000, () -> names(adapter).contains("Boris Sargsyan")));
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every row of view type 7 is built and bound directly through the adapter, not taken
            // from the RecyclerView, then clicked; the options dialog is read afterwards.
            if (adapter.getItemViewType(i) == 7) {
                RecyclerView.ViewHolder row = adapter.createViewHolder(list, 7);
                adapter.bindViewHolder(row, i);
                row.itemView.performClick();
            }
        }
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the item at position 1; the started activity must then be a chooser whose
        // EXTRA_INTENT is an ACTION_SEND carrying the invitation e-mail text.
        options.getListView().performItemClick(null, 1, 1);

        android.content.Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent email = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, email.getAction());
        assertEquals(home.getString(R.string.invitation_email_text), email.getStringExtra(android.content.Intent.EXTRA_TEXT));
    }

    /** The contacts tab's button opens the add-contact form; saved with two numbers, the contact is listed in the tab and both numbers reach the server's contact sync. */
    @Test
    public void aContactSavedFromTheContactsTabIsListedAndItsNumbersSynced() throws Exception {
        // Grants write access to contacts and storage before Home opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openHome();
        HomeActivity.tabLayout.getTabAt(2).select();
        // Idles two seconds of looper time so delayed work from the tab switch has run before the
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        home.findViewById(R.id.fabButton).performClick();
        // The form is built from the intent Home started when the button was pressed.
        AddContact form = Robolectric.buildActivity(AddContact.class, shadowOf(home).getNextStartedActivity()).setup().visible().get();
        ((EditText) form.findViewById(R.id.add_contact_first_name_id)).setText("Karen");
        ((EditText) form.findViewById(R.id.add_contact_last_name_id)).setText("Hakobyan");
        // Two presses add two number rows, which the numbers list's children 0 and 1 then hold.
        form.findViewById(R.id.add_contact_add_phone_layout_id).performClick();
        form.findViewById(R.id.add_contact_add_phone_layout_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView numbers = form.findViewById(R.id.add_contact_numbers_recycler_view);
        ((EditText) numbers.getChildAt(0).findViewById(R.id.number_adapter_contact_number)).setText("+37491000021");
        ((EditText) numbers.getChildAt(1).findViewById(R.id.number_adapter_contact_number)).setText("+37410000022");
        // Saving must list Karen in the tab and send both numbers, without the leading +, to the
        // server for ME.
        shadowOf(form).clickMenuItem(R.id.confirm_contact);

        RecyclerView list = (RecyclerView) ((ViewGroup) ((ContactsTabFragment) tab(2)).getView()).getChildAt(0);
        assertTrue(SignedInEngine.within(10000, () -> names((ContactAdapter) list.getAdapter()).contains("Karen Hakobyan")));
        assertTrue(SignedInEngine.within(10000, () -> StandInServer.current().contactNumbersOf(SignedInEngine.ME)
                .containsAll(java.util.Arrays.asList("37491000021", "37410000022"))));
    }

    /** A contact tapped in the contacts tab is handed to the phone's contact editor by its details' Edit. */
    @Test
    public void aContactOpenedFromTheContactsTabIsEditedInThePhonesEditor() throws Exception {
        ContactsStandIn.add("Anna Petrosyan", "+37491000031");
        // add returns the contact's id, which the edit intent's data URI must end with.
        long karen = ContactsStandIn.add("Karen Hakobyan", "+37491000032");
        openHome();
        HomeActivity.tabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ContactsTabFragment) tab(2)).getView()).getChildAt(0);
        // Rows are found with CreateGroupFromContactTest's rowOf.
        assertTrue(SignedInEngine.within(10000, () -> CreateGroupFromContactTest.rowOf(list, "Karen Hakobyan") != null));
        CreateGroupFromContactTest.rowOf(list, "Karen Hakobyan").performClick();
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, shadowOf(home).getNextStartedActivity()).setup().visible().get();
        // The info screen's Edit menu item must start ACTION_EDIT on the phone's contact URI with
        // Karen's id appended.
        shadowOf(info).clickMenuItem(R.id.edit_contact_button);

        android.content.Intent edit = shadowOf(info).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_EDIT, edit.getAction());
        assertEquals(android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, karen), edit.getData());
    }

    /** The contacts tab's "Add to favorites" row opens the app's users to pick from; the picked one shows among the tab's favourites. */
    @Test
    public void aContactAddedToTheFavouritesShowsAmongThem() throws Exception {
        // As in the search test, PEER is a registered user and the contact check runs with Home in
        // front; the wait until getZangiContacts is non-empty lets Anna be offered for picking.
        SignedInEngine.onServer(PEER);
        ContactsStandIn.add("Anna Petrosyan", "+" + PEER);
        openHome();
        engine.getContactService().triggerContactCheck();
        assertTrue(SignedInEngine.within(10000, () -> !engine.getContactService().getZangiContacts().isEmpty()));
        HomeActivity.tabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ContactsTabFragment) tab(2)).getView()).getChildAt(0);
        ContactAdapter adapter = (ContactAdapter) list.getAdapter();
        assertTrue(SignedInEngine.within(5000, () -> names(adapter).contains("Anna Petrosyan")));
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows of view type 8 are bound and clicked like the invite rows above; the click
            // starts a BaseFragmentActivity hosting MultiSelectFragment.
            if (adapter.getItemViewType(i) == 8) {
                RecyclerView.ViewHolder row = adapter.createViewHolder(list, 8);
                adapter.bindViewHolder(row, i);
                row.itemView.performClick();
            }
        }
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Picker child 1 is its list, whose first entry is clicked, and child 2 the button that
        // confirms the pick.
        ViewGroup picker = (ViewGroup) host.getSupportFragmentManager().findFragmentByTag(MultiSelectFragment.class.getName()).getView();
        ((ListView) picker.getChildAt(1)).performItemClick(null, 0, 0);
        picker.getChildAt(2).performClick();

        assertTrue(SignedInEngine.within(5000, () -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // A row counts when its favourite object is non-null and named Anna.
                ZangiContact favourite = ((ContactWrapper) adapter.getItem(i)).getFavoriteObj();
                if (favourite != null && "Anna Petrosyan".equals(favourite.getDisplayName())) return true;
            }
            return false;
        }));
    }

    /** The row of name in the list, bound as the list binds it. */
    private static View contactRow(RecyclerView list, String name) {
        // Builds and binds a new view holder of the row's view type, so the returned view is not
        // attached to the list; null if no contact row has the name.
        ContactAdapter adapter = (ContactAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ContactWrapper wrapper = (ContactWrapper) adapter.getItem(i);
            if (wrapper.getContactObj() != null && name.equals(wrapper.getContactObj().getDisplayName())) {
                RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                return row.itemView;
            }
        }
        return null;
    }

    /** The names the list's rows show. */
    private static String names(ContactAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ContactWrapper wrapper = (ContactWrapper) adapter.getItem(i);
            // Rows without a contact object are skipped.
            if (wrapper.getContactObj() != null) {
                names.append(wrapper.getContactObj().getDisplayName()).append('\n');
            }
        }
        return names.toString();
    }

    /** The visibility of the invite label on name's row, as the list binds it. */
    private static int labelOf(RecyclerView list, String name) {
        ContactTabAdapterItem item = (ContactTabAdapterItem) contactRow(list, name);
        // -1 when no row has the name; GONE also when the row has no label view, otherwise the
        // label's visibility.
        return item == null ? -1 : item.get_labelTextView() == null ? View.GONE : item.get_labelTextView().getVisibility();
    }
}
