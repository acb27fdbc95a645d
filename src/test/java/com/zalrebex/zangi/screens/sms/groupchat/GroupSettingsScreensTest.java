package com.zalrebex.zangi.screens.sms.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.sms.ChatFragmentTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.engine.EngineStandIn;

/**
 * The group screens as the app opens them for a group the signed-in user owns (made by the
 * engine stand-in), from the group chat's title: the room settings, its menu (an owner who
 * leaves hands over first), the owner picker and the members with their roles and admin
 * switches.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsScreensTest {

    /** A group id as the app makes them ("gid", the time, "-", the creator): one per test. */
    private final String GID = "gid" + System.currentTimeMillis() + "-" + SignedInEngine.ME;
    private static final String PEER = "37491000002";
    private static final String PEER2 = "37491000003";

    private Engine engine;

    @Before
    public void ownAGroup() throws Exception {
        engine = SignedInEngine.startSignedIn();
        assertTrue(SignedInEngine.within(5000, engine.getSignallingService()::isRegistered));
        EngineStandIn.addedToGroup(GID, "Team", SignedInEngine.ME, PEER, PEER2);
        // The group arrives in the background; this waits until storage has it with ME as owner
        // and the name Team.
        assertTrue(SignedInEngine.within(5000, () -> group() != null && group().getMyState() == MemberRole.OWNER && "Team".equals(group().getConversationGroupName())));
    }

    @After
    public void stop() {
        // A chat a test opened stays the active conversation until it is cleared here.
        ConversationHolder.ActiveConversation.clear();
        RoomManager.INSTANCE.setConversation(null);
        shadowOf(Looper.getMainLooper()).idle();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private Conversation group() {
        return engine.getStorageService().findConversation(GID);
    }

    /** The group's chat as the chat list opens it, its title tapped: the group's settings screen. */
    private Activity openTheGroupsSettings() {
        FragmentActivity host = Robolectric.buildActivity(ChatFragmentTest.Host.class).setup().get();
        // Opens the group chat inside the host, then runs what opening posted.
        ConversationHolder.ActiveConversation.openConversation(group(), host, 0x7f0a7777, null, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the chat toolbar's title starts the settings screen, which started() then
        // builds.
        ConversationHolder.ActiveConversation.getCurrentChatScreen().toolBar.getTitleLayout().performClick();
        return started();
    }

    /** The screen the navigator started, built as the system would. */
    private Activity started() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Builds a BaseFragmentActivity from the intent whatever its component; the owner picker,
        // for one, is named in the intent's FragmentName extra.
        Activity activity = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 2000);
        return activity;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // The same depth-first search as in the other group screen test: the first view of the
        // type, with its text matched exactly when one is given, else null.
        if (type.isInstance(view) && (text == null || (view instanceof TextView && text.contentEquals(((TextView) view).getText())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The members screen's rows as laid out now: row 0 the "all admin" switch, then the members
     * (no change animations: the test's clock does not run them). */
    private static List<View> rows(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The members list is the RecyclerView inside RoomMembersView.
        RecyclerView list = find(decor, RoomMembersView.class, null).getRecyclerView();
        list.setItemAnimator(null);
        // Measured and laid out on every call, so rows added or removed since the last layout are
        // reflected.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        // Only the children laid out within 2000 pixels are collected, which covers the four rows
        // these tests expect.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static RoomMembersAdapterItem rowOf(Activity activity, String number) {
        // The member row whose number matches, or null if that member has no row right now.
        return (RoomMembersAdapterItem) rows(activity).stream().filter(r -> r instanceof RoomMembersAdapterItem
                && number.equals(((RoomMembersAdapterItem) r).getSource().getNumber())).findFirst().orElse(null);
    }

    private static SwitchCompat everyoneAdmin(Activity activity) {
        // Casts row 0 to the admin row and returns its switch.
        return ((RoomMembersAdapterAdminItem) rows(activity).get(0)).getSwitcher();
    }

    @Test
    public void nextOpensTheMembersWithTheirRolesAndTheOwnerMakesEveryoneThenOneMemberAdmin() throws Exception {
        // Menu item 91 on the settings screen starts the members screen.
        shadowOf(openTheGroupsSettings()).clickMenuItem(91);
        Activity activity = started();
        // The switch row plus ME, PEER and PEER2.
        assertEquals(4, rows(activity).size());
        assertEquals(MemberRole.OWNER, rowOf(activity, SignedInEngine.ME).getSource().getRole());
        // The owner's row shows the creator label.
        assertNotNull(find(activity.getWindow().getDecorView(), TextView.class, activity.getString(R.string.room_members_creator)));
        assertEquals(MemberRole.MEMBER, rowOf(activity, PEER).getSource().getRole());
        // PEER is not an admin yet, so its box is unchecked.
        assertFalse(rowOf(activity, PEER).getCheckBox().isChecked());

        // Turning the switch on makes everyone admin: the member rows go away, leaving only the
        // switch, which is enabled again once the change is done.
        everyoneAdmin(activity).performClick();
        assertTrue(SignedInEngine.within(5000, () -> group().getAdminState() == AdminState.ALL_ADMIN && rows(activity).size() == 1 && everyoneAdmin(activity).isEnabled()));
        // Turning it off restores NONE and the three member rows.
        everyoneAdmin(activity).performClick();
        assertTrue(SignedInEngine.within(5000, () -> group().getAdminState() == AdminState.NONE && rows(activity).size() == 4 && everyoneAdmin(activity).isEnabled()));

        // Tapping PEER's row makes that member alone an admin.
        rowOf(activity, PEER).performClick();

        // Waits until storage, the checkbox and the row's loading flag all show the change.
        assertTrue(SignedInEngine.within(5000, () -> group().getMemberType(PEER) == MemberRole.ADMIN && rowOf(activity, PEER).getCheckBox().isChecked() && !rowOf(activity, PEER).getSource().isLoading()));
        assertEquals(MemberRole.MEMBER, group().getMemberType(PEER2));
    }

    @Test
    public void theRoomSettingsLetOnlyAdminsEditTheName() throws Exception {
        // A new group lets all members edit the name.
        assertEquals(MemberConfigeState.ALL_MEMBERS, group().getEditNameState());
        Activity activity = openTheGroupsSettings();
        // one app bar, titled with the screen's title
        assertEquals(activity.getString(R.string.group_settings_title), ((BaseFragmentActivity) activity).getSupportActionBar().getTitle().toString());
        // The screen's own toolbar is hidden; the activity's action bar carries the title.
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        String editName = activity.getString(R.string.room_settings_edit_name);
        // The "edit name" row's label; its parent row is what gets clicked.
        TextView row = find(activity.getWindow().getDecorView(), TextView.class, editName);
        assertNotNull(row);

        ((View) row.getParent()).performClick();

        // The setting switches to only admins in storage.
        assertTrue(SignedInEngine.within(5000, () -> group().getEditNameState() == MemberConfigeState.ONLY_ADMINS));
        String onlyAdmins = activity.getString(R.string.room_settings_only_admins);
        // The row then shows the only-admins label.
        assertTrue(SignedInEngine.within(5000, () -> find(activity.getWindow().getDecorView(), TextView.class, onlyAdmins) != null));
    }

    @Test
    public void theOwnerHandsTheGroupOverAndTheScreenCloses() throws Exception {
        // Menu item 93 starts the owner picker.
        shadowOf(openTheGroupsSettings()).clickMenuItem(93);
        Activity activity = started();
        // The first candidate row found in the picker.
        SelectOwnerAdapterItem first = find(activity.getWindow().getDecorView(), SelectOwnerAdapterItem.class, null);
        assertNotNull(first);
        assertFalse(activity.isFinishing());

        first.performClick();

        // Picking a new owner closes the screen.
        assertTrue(SignedInEngine.within(5000, activity::isFinishing));
    }

    @Test
    public void theSettingsMenuOpensTheEditorAndAnOwnerWhoLeavesIsAskedToHandOverFirst() throws Exception {
        Activity activity = openTheGroupsSettings();

        // Item 92 starts the group editor, GroupAddMemberActivity.
        shadowOf(activity).clickMenuItem(92);
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupAddMemberActivity.class.getName(), editor.getComponent().getClassName());

        // Item 93, leaving while the owner, starts the owner picker instead of leaving.
        shadowOf(activity).clickMenuItem(93);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectOwnerFragment.class, next.getSerializableExtra("com.pcglobalco.bingotelapp.FragmentName"));
        // ME is still the owner, since nothing has been left yet.
        assertEquals(MemberRole.OWNER, group().getMyState());
    }
}
