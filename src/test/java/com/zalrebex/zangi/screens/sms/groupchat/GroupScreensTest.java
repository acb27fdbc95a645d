package com.zalrebex.zangi.screens.sms.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListView;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.adapter.ContactAdapter;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The group screens as the app opens them for a group the signed-in user owns (made by the
 * engine stand-in): the name and photo editor, and the member picker.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    /** A group id as the app makes them ("gid", the time, "-", the creator): one per test. */
    private final String GID = "gid" + System.currentTimeMillis() + "-" + SignedInEngine.ME;
    private static final String PEER = "37491000002";
    private static final String PEER2 = "37491000003";

    /**
     * The engine register() returns; storage lookups go through it.
     */
    private Engine engine;

    @Before
    public void ownAGroup() throws Exception {
        // signed in on the server too, so that the phone contacts are synced into the picker
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.install();
        SignedInEngine.onServer(SignedInEngine.ME);
        ContactsStandIn.install();
        // The one phone contact the picker test looks for; its number, without the plus, is
        // expected in the join message.
        ContactsStandIn.add("Anna Petrosyan", "+37491000007");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        engine = SignedInEngine.register();
        // Three members: ME as creator and owner, PEER and PEER2.
        EngineStandIn.addedToGroup(GID, "Team", SignedInEngine.ME, PEER, PEER2);
        // The group arrives in the background; this waits until storage has it with ME as owner
        // and the name Team.
        assertTrue(SignedInEngine.within(5000, () -> group() != null && group().getMyState() == MemberRole.OWNER && "Team".equals(group().getConversationGroupName())));
    }

    @After
    public void stop() {
        // Drops the room held by the RoomManager singleton and runs pending main-thread work
        // before the engine is uninstalled, so nothing this test posted runs afterwards.
        RoomManager.INSTANCE.setConversation(null);
        shadowOf(Looper.getMainLooper()).idle();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private Conversation group() {
        return engine.getStorageService().findConversation(GID);
    }

    /**
     * Depth-first search in child order that returns the first view of the type, or null. With a
     * text given, only a TextView whose text equals it exactly matches; contentEquals also accepts
     * styled text.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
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

    private static GroupAddMemberActivity open(Conversation group, GroupAddMemberActivity.AddMemberMode mode) {
        // The conversation and the mode travel as the extras "conversation" and "Key".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupAddMemberActivity.class)
                .putExtra("conversation", group)
                .putExtra("Key", mode);
        GroupAddMemberActivity activity = Robolectric.buildActivity(GroupAddMemberActivity.class, intent).setup().get();
        // Runs what creation posted before laying out.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // A 480x2000 layout lets the lists and the toolbar create their children, so find() can
        // reach them.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 2000);
        return activity;
    }

    @Test
    public void theOwnerRenamesTheGroupFromItsEditScreen() throws Exception {
        GroupAddMemberActivity activity = open(group(), GroupAddMemberActivity.AddMemberMode.GROUP_EDIT);
        EditText name = find(activity.getWindow().getDecorView(), EditText.class, null);
        // The field is filled after opening, so this waits for the stored name to appear.
        assertTrue(SignedInEngine.within(5000, () -> "Team".equals(name.getText().toString())));
        assertTrue(name.isEnabled());

        // With surrounding spaces; the stored name is expected to be trimmed to "Team Two".
        name.setText("  Team Two ");
        // Menu item 0 confirms the edit.
        shadowOf(activity).clickMenuItem(0);

        assertTrue(activity.isFinishing());
        assertTrue(SignedInEngine.within(5000, () -> "Team Two".equals(group().getZangiGroup().getFiledName())));
    }

    @Test
    public void theOwnerChangesTheGroupPhotoAndItIsUploadedAndAnnounced() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.sslContext().getSocketFactory());
        GroupAddMemberActivity activity = open(group(), GroupAddMemberActivity.AddMemberMode.GROUP_EDIT);
        EditText name = find(activity.getWindow().getDecorView(), EditText.class, null);
        // the avatar, left of the name: its options, then "choose photo" and a picture picked in the gallery (then cropped)
        ((ViewGroup) ((ViewGroup) name.getParent()).getChildAt(0)).getChildAt(0).performClick();
        // The latest dialog is the avatar's list of options.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks option 1, which starts an activity for a result, answered below.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the started activity with RESULT_OK and the picture's path under the app's
        // PHOTO_URI key.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("com.pcglobalco.bingotelapp.PHOTO_URI", photo.getPath()));

        shadowOf(activity).clickMenuItem(0);

        assertTrue(activity.isFinishing());
        // announced to the members once the picture is on the server
        assertTrue(SignedInEngine.within(10000, () -> EngineStandIn.sentMessages().stream().anyMatch(m -> m.contains("CHANGE_ROOM_AVATAR") && m.contains(GID))));
        // Once the upload has been announced, the group no longer carries the AVATAR_CHANGED
        // state.
        assertFalse(group().getZangiGroup().getStateSet().contains(ZangiGroup.GroupState.AVATAR_CHANGED));
    }

    @Test
    public void aBlankNameCannotBeConfirmedAndAMemberMayNotRenameWhenOnlyAdminsMay() throws Exception {
        GroupAddMemberActivity activity = open(group(), GroupAddMemberActivity.AddMemberMode.GROUP_EDIT);
        // Only spaces, so the name counts as blank.
        find(activity.getWindow().getDecorView(), EditText.class, null).setText("   ");
        // The confirm item, item 0 of the screen's toolbar menu, is disabled while the name is
        // blank.
        assertFalse(find(activity.getWindow().getDecorView(), Toolbar.class, null).getMenu().getItem(0).isEnabled());

        // A second group, created by PEER, in which ME is a plain member.
        String club = "gid" + System.currentTimeMillis() + "-" + PEER;
        EngineStandIn.addedToGroup(club, "Club", PEER, SignedInEngine.ME, PEER2);
        EngineStandIn.onlyAdminsRename(club, true);
        // Waits until the only-admins rename setting reaches storage before opening the editor.
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().findConversation(club) != null
                && engine.getStorageService().findConversation(club).getEditNameState() == MemberConfigeState.ONLY_ADMINS));
        GroupAddMemberActivity member = open(engine.getStorageService().findConversation(club), GroupAddMemberActivity.AddMemberMode.GROUP_EDIT);
        // A member of a group where only admins may rename sees the name field disabled.
        assertFalse(find(member.getWindow().getDecorView(), EditText.class, null).isEnabled());
    }

    @Test
    public void theOwnerAddsAContactFromThePicker() throws Exception {
        GroupAddMemberActivity activity = open(group(), GroupAddMemberActivity.AddMemberMode.ADD_MEMBERS);
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class, null);
        // Contacts sync in the background, so this waits longer than the other tests for the first
        // row.
        assertTrue(SignedInEngine.within(15000, () -> list.getAdapter().getItemCount() > 0));
        // Laid out again so rows that arrived later get child views.
        list.layout(0, 0, 480, 2000);
        View anna = null;
        // Scans the laid-out rows for Anna's contact; if she is not among them, anna stays null
        // and the click below throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = ((ContactAdapter) list.getAdapter()).getItem(list.getChildAdapterPosition(list.getChildAt(i)));
            if (item instanceof ContactWrapper && "Anna Petrosyan".equals(((ContactWrapper) item).getName())) anna = list.getChildAt(i);
        }

        anna.performClick();

        assertTrue(activity.isFinishing());
        // Three members before, four once Anna joins.
        assertTrue(SignedInEngine.within(5000, () -> group().getMembersCount() == 4));
        // The join message carries Anna's number without its plus.
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().anyMatch(m -> m.contains("JOIN_ROOM") && m.contains("37491000007"))));
    }
}
