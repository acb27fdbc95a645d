/*
 * Checks that the contact details' "create group" opens a contact picker, and that picking a
 * second contact there makes a group and opens its chat. Before each test, Anna and Boris are
 * added as phone contacts and the engine is registered. createTheGroup waits until both show as
 * app users and opens Anna's details from recents. It taps "create group", builds the picker from
 * the started intent and taps Boris's row. The tests then read the group back from the engine's
 * storage and follow the screens the app starts next. Each screen is built from
 * shadowOf(app).getNextStartedActivity(), so the steps must run in the order the app starts them.
 */
package com.zalrebex.zangi.screens.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.adapter.ContactAdapter;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.sms.ChatFragment;
import com.zalrebex.zangi.screens.sms.groupchat.GroupAddMemberActivity;
import com.zalrebex.zangi.screens.sms.groupchat.RoomMembersAdapterItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;

/**
 * A group made from a contact's details (ContactInfoScreen's "create group", opened as
 * ContactInfoScreenTest opens it): the contact picker it opens makes the group of that contact and
 * the one picked, and its chat opens. Its own class: the contact sync runs once per test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupFromContactTest {

    /**
     * The bare numbers are used for cache lookups and member checks. The phone contacts are saved
     * with a "+" in front.
     */
    private static final String ANNA = "37491000012", BORIS = "37491000013";

    private Application app;
    private Engine engine;

    @Before
    public void signInWithContacts() throws Exception {
        // Keeps the application that ContactInfoScreenTest.signInBeside returns, because later
        // steps read started intents from it.
        app = ContactInfoScreenTest.signInBeside(ANNA, BORIS);
        ContactsStandIn.add("Anna Petrosyan", "+" + ANNA);
        ContactsStandIn.add("Boris Sargsyan", "+" + BORIS);
        // Both contacts exist before the engine is registered. appUser then polls the engine's
        // contact cache for them.
        engine = SignedInEngine.register();
    }

    @After
    public void signOut() {
        // ConversationHolder keeps the opened conversation in static state. Clearing it stops one
        // test's group from showing up in the next test.
        ConversationHolder.setConversation(null);
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private boolean appUser(String number) {
        // Passes null as the second argument exactly as the app's cache method takes it. The
        // result is null when the number is not cached yet.
        ZangiContact contact = engine.getContactService().getContactCache().getContactByNumber(number, null);
        // A contact counts as an app user only when it is cached and has at least one number in
        // getOnlyZangiNumbersList.
        return contact != null && !contact.getOnlyZangiNumbersList().isEmpty();
    }

    /** The picker's row of the contact named name, the list laid out as on screen; null while not listed. */
    public static View rowOf(RecyclerView list, String name) {
        // The list is given a fixed 480 by 2000 size and laid out so that it creates its row
        // views. Without a layout pass, getChildCount stays 0 and this method always returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child view is mapped to its adapter position and then to its item. Items that
            // are not a ContactWrapper are skipped.
            Object item = ((ContactAdapter) list.getAdapter()).getItem(list.getChildAdapterPosition(list.getChildAt(i)));
            if (item instanceof ContactWrapper && name.equals(((ContactWrapper) item).getName())) return list.getChildAt(i);
        }
        return null;
    }

    /** Anna's "create group", Boris picked in the picker it opens; returns the picker. */
    private BaseFragmentActivity createTheGroup() throws Exception {
        // Polls with SignedInEngine.within (limit 15000) until the sync has marked both numbers as
        // app users. A contact that is not an app user would fail the later member checks.
        assertTrue(SignedInEngine.within(15000, () -> appUser(ANNA) && appUser(BORIS)));
        Activity info = ContactInfoScreenTest.openFromRecents(app, ANNA);
        assertTrue(SignedInEngine.within(5000, () -> ContactInfoScreenTest.withText(info, "Anna Petrosyan") != null));

        ((View) ContactInfoScreenTest.withText(info, info.getString(R.string.create_group)).getParent()).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The picker is the shared fragment host. The FRAGMENT_NAME extra must name
        // ContactsTabFragment.
        assertEquals(ContactsTabFragment.class, started.getSerializableExtra(BaseFragmentActivity.FRAGMENT_NAME));
        BaseFragmentActivity picker = Robolectric.buildActivity(BaseFragmentActivity.class, started).setup().get();
        // Runs the main looper's pending work so that the fragment's view and list exist before
        // they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The RecyclerView is taken as the first child of the fragment's root view.
        RecyclerView list = (RecyclerView) ((ViewGroup) picker.getSupportFragmentManager().findFragmentByTag(ContactsTabFragment.class.getName()).getView()).getChildAt(0);
        // Boris's row appears only once the list has loaded, so the test polls rowOf, which lays
        // the list out again on each call.
        assertTrue(SignedInEngine.within(5000, () -> rowOf(list, "Boris Sargsyan") != null));

        // rowOf is called again because the row found inside the polling lambda is not kept.
        rowOf(list, "Boris Sargsyan").performClick();
        return picker;
    }

    /** The chat the app opens for the new group (EmptyActivity, as started). */
    private ChatFragment openedChat() {
        // The app opens the new group's chat through EmptyActivity. Its chat screen is then read
        // from ConversationHolder.ActiveConversation.
        Robolectric.buildActivity(EmptyActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ConversationHolder.ActiveConversation.getCurrentChatScreen();
    }

    @Test
    public void aContactsCreateGroupPicksASecondMemberAndOpensTheNewGroupsChat() throws Exception {
        BaseFragmentActivity picker = createTheGroup();

        // Picking the second member finishes the picker.
        assertTrue(picker.isFinishing());
        Conversation opened = ConversationHolder.getConversation();
        String jid = opened.getConversationJid();
        // The opened conversation must be a group, so its id starts with "gid".
        assertTrue(jid.startsWith("gid"));
        // Polls the messages from getMessages(jid, 50, 0) until one has the GROUP_CREATE type.
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().getMessages(jid, 50, 0).stream().anyMatch(m -> m.getMsgType() == MessageType.GROUP_CREATE)));
        Conversation group = engine.getStorageService().findConversation(jid);
        assertEquals(MemberRole.OWNER, group.getMyState());
        // Three members: the signed-in user as OWNER, plus Anna and Boris.
        assertEquals(3, group.getMembersCount());
        assertTrue(group.getZangiGroup().containsMember(ANNA) && group.getZangiGroup().containsMember(BORIS));
        // titled as a group without a name, not by its id
        assertFalse(openedChat().toolBar.getConversationTitle().toString().contains("gid"));
    }

    /** The new group's title opens its settings on the group as members have since changed it. */
    @Test
    public void theNewGroupsSettingsShowTheNameAndMembersAsMembersChangedThem() throws Exception {
        createTheGroup();
        ChatFragment chat = openedChat();
        String jid = chat.getConversation().getConversationJid();
        // Sends two member notices: Anna renames the group to "Trip", then Boris leaves. The wait
        // below requires both to be stored, with the name "Trip" and 2 members.
        EngineStandIn.memberNotice(jid, ANNA, "CHANGE_ROOM", "Trip");
        EngineStandIn.memberNotice(jid, BORIS, "LEAVE_ROOM", BORIS);
        assertTrue(SignedInEngine.within(5000, () -> "Trip".equals(engine.getStorageService().findConversation(jid).getConversationGroupName())
                && engine.getStorageService().findConversation(jid).getMembersCount() == 2));

        // Tapping the chat's title starts the group settings, which are built from the next
        // started intent.
        chat.toolBar.getTitleLayout().performClick();
        Activity settings = Robolectric.buildActivity(BaseFragmentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // After menu item 92 is clicked, the started activity is built as GroupAddMemberActivity.
        // Its first EditText must hold the name "Trip" from the notice.
        shadowOf(settings).clickMenuItem(92);
        Activity editor = Robolectric.buildActivity(GroupAddMemberActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trip", ((EditText) ContactInfoScreenTest.views(editor.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof EditText).findFirst().get()).getText().toString());

        // Menu item 91 on the same settings screen starts the member list, built as a
        // BaseFragmentActivity.
        shadowOf(settings).clickMenuItem(91);
        Activity members = Robolectric.buildActivity(BaseFragmentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = (RecyclerView) ContactInfoScreenTest.views(members.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof RecyclerView).findFirst().get();
        // The rows are laid out the same way as in rowOf, so that member item views exist for the
        // checks.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        // Boris left, so he must have no row. Anna must still have one.
        assertFalse(ContactInfoScreenTest.views(rows).stream().anyMatch(v -> v instanceof RoomMembersAdapterItem
                && BORIS.equals(((RoomMembersAdapterItem) v).getSource().getNumber())));
        assertTrue(ContactInfoScreenTest.views(rows).stream().anyMatch(v -> v instanceof RoomMembersAdapterItem
                && ANNA.equals(((RoomMembersAdapterItem) v).getSource().getNumber())));
    }
}
