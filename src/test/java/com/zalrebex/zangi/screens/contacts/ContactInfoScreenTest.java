package com.zalrebex.zangi.screens.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.recent.RecentChat;
import com.zalrebex.zangi.managers.ContactManager;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.utils.SimpleTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * A contact's details as the recent calls open them (ContactManager, then ContactInfoActivity):
 * the number, the shared call history, the status, and the call and message actions. One test: the
 * contact sync it rests on runs once per test JVM (its services keep the first test's context).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoScreenTest {

    private static final String ANNA = "37491000007";

    private Application app;
    /**
     * Installs the engine as number and signs it on with the server. The engine stays installed
     * until SignedInEngine.uninstall.
     */
    static void signIn(String number) {
        SignedInEngine.install(number);
        SignedInEngine.onServer(number);
    }

    /** Signs users up on the server stand-in, then ME in, the phone's contacts readable (none added yet). */
    static Application signInBeside(String... users) {
        // Both resets come first, so users signed up by an earlier test do not carry over.
        EngineStandIn.reset();
        StandInServer.reset();
        for (String user : users) {
            signIn(user);
            // Each user is only signed up. Its engine is dropped so that ME is the one left signed
            // in.
            SignedInEngine.uninstall();
        }
        signIn(SignedInEngine.ME);
        Application app = RuntimeEnvironment.getApplication();
        ContactsStandIn.install();
        // READ_CONTACTS lets the contact sync read the phone's contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        return app;
    }

    @Before
    public void signInWithContacts() throws Exception {
        app = signInBeside(ANNA);
        ContactsStandIn.add("Anna Petrosyan", "+" + ANNA);
        Engine engine = SignedInEngine.register();
        // the contacts are synced: Anna is marked as a user of the app
        assertTrue(SignedInEngine.within(10000, () -> !engine.getContactService().getZangiContacts().isEmpty()));
    }

    @After
    public void signOut() {
        ConversationHolder.setConversation(null);
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /** A missed call from number, then its row tapped in the recent calls (RecentListScreen.openContactInfo). */
    static Activity openFromRecents(Application app, String number) throws Exception {
        // The missed call puts the number in the recent calls. recents.get(0) below takes it as
        // the first row.
        EngineStandIn.missedCall(number, "");
        List<RecentChat> recents = new ArrayList<>();
        // The list is refilled on each poll, so it holds one snapshot rather than a growing list.
        // The lambda cannot reassign a local, hence the list.
        assertTrue(SignedInEngine.within(5000, () -> {
            recents.clear();
            recents.addAll(Engine.getInstance().getRecentService().getRecentChats(false));
            return !recents.isEmpty();
        }));
        RecentChat recent = recents.get(0);
        // Fills ContactManager with the same fields RecentListScreen.openContactInfo sets before
        // the screen starts.
        ContactManager.INSTANCE.setContact(Engine.getInstance().getContactService().getContact(recent.getKey()));
        ContactManager.INSTANCE.setRecentGroup(recent);
        ContactManager.INSTANCE.setPosition(0);
        ContactManager.INSTANCE.setFromRecent(true);
        AbstractZangiActivity.startContactInfoACtivity(app, true);
        // Under Robolectric the start only records the intent, so the activity is built from it.
        // visible() is needed for the isShown check on the history.
        return Robolectric.buildActivity(ContactInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().visible().get();
    }

    /**
     * Depth-first walk, parent before children, with root itself first.
     */
    public static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /**
     * Null for views that show no text. Callers wrapping it in String.valueOf get "null", which
     * matches no number.
     */
    public static String text(View v) {
        return v instanceof TextView ? String.valueOf(((TextView) v).getText())
                : v instanceof SimpleTextView ? String.valueOf(((SimpleTextView) v).getText()) : null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, Class<T> type, Predicate<T> test) {
        // Returns the first match in depth-first order from the decor view, or null.
        for (View v : views(activity.getWindow().getDecorView())) if (type.isInstance(v) && test.test((T) v)) return (T) v;
        return null;
    }

    /**
     * Matches the whole text exactly. It returns null while no view shows it yet, which is what
     * within() polls for.
     */
    public static View withText(Activity activity, String text) {
        return find(activity, View.class, v -> text.equals(text(v)));
    }

    @Test
    public void aContactsDetailsShowItsNumberCallsAndStatusWithCallAndMessageActions() throws Exception {
        Activity info = openFromRecents(app, ANNA);

        assertTrue(SignedInEngine.within(5000, () -> withText(info, "Anna Petrosyan") != null));
        // The numbers list is the first RecyclerView that has rows; the call history is the
        // ListView.
        RecyclerView numbers = find(info, RecyclerView.class, r -> r.getAdapter() != null && r.getAdapter().getItemCount() > 0);
        assertNotNull(numbers);
        // Row 0 is created and bound directly rather than read from the list's laid-out children.
        RecyclerView.ViewHolder row = numbers.getAdapter().createViewHolder(numbers, numbers.getAdapter().getItemViewType(0));
        numbers.getAdapter().bindViewHolder(row, 0);
        assertTrue(views(row.itemView).stream().anyMatch(v -> String.valueOf(text(v)).contains(ANNA)));
        // her number is the app's: it carries the app's badge
        assertEquals(View.VISIBLE, row.itemView.findViewById(com.pcglobalco.bingotelapp.R.id.info_number_item_internal_text_view).getVisibility());
        // the shared call history: the missed call
        assertEquals(1, find(info, ListView.class, l -> true).getAdapter().getCount());
        assertTrue(find(info, ListView.class, l -> true).isShown());
        // the status: asked for when the app registers (again)
        EngineStandIn.setUserStatus(ANNA, 1, 0);
        EngineStandIn.dropConnection();
        assertTrue(SignedInEngine.within(20000, () -> withText(info, info.getString(com.pcglobalco.bingotelapp.R.string.online)) != null));
        // Waits for the re-registration to finish, so the actions below run on a registered
        // signalling service.
        assertTrue(SignedInEngine.within(10000, Engine.getInstance().getSignallingService()::isRegistered));

        // without the home screen the chat is prepared for EmptyActivity, which the app starts
        withText(info, info.getString(com.pcglobalco.bingotelapp.R.string.message_from_message)).performClick();
        assertEquals(ANNA, ConversationHolder.getConversation().getConversationJid());

        withText(info, info.getString(com.pcglobalco.bingotelapp.R.string.free_call)).performClick();
        assertTrue(SignedInEngine.within(5000, () -> ANNA.equals(EngineStandIn.currentCallPeer())));
    }
}
