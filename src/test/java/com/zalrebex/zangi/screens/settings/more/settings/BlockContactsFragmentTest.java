package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.services.BlockNumberService;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * A number blocked as the contact screen blocks it is shown in the block list (privacy
 * settings) and unblocked from there; while blocked, its messages and calls do not reach the app.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockContactsFragmentTest {

    /**
     * The peer's number without a plus sign; the recents check compares against "+" followed by
     * this value.
     */
    private static final String OTHER = "37491000009";

    /**
     * Kept from setup so that both tests block, unblock and query through the same service
     * instance.
     */
    private BlockNumberService blocked;

    @Before
    public void signInAndBlock() throws Exception {
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.install();
        SignedInEngine.onServer(SignedInEngine.ME);
        Engine engine = SignedInEngine.register();
        blocked = engine.getServicesB();
        // The second argument is "374", the same three digits that OTHER begins with.
        blocked.blockContacts(Collections.singletonList(OTHER), "374");
        assertTrue(SignedInEngine.within(5000, () -> StandInServer.current().blocks(SignedInEngine.ME, OTHER)));
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /** Opens the screen the intent names in the app's fragment host; returns the screen's view. */
    private static View open(Intent intent) {
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        // Idles the main looper so the fragment transaction the host makes during setup is
        // committed before the fragment is looked up by its tag.
        ShadowLooper.idleMainLooper();
        // The extra carries the fragment class, and its name is the tag; a wrong or missing extra
        // makes findFragmentByTag return null and getView throw.
        Class<?> screen = (Class<?>) intent.getSerializableExtra(BaseFragmentActivity.FRAGMENT_NAME);
        return host.getSupportFragmentManager().findFragmentByTag(screen.getName()).getView();
    }

    @Test
    public void theBlockListShowsTheNumberAndUnblocksIt() throws Exception {
        View privacy = open(new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.FRAGMENT_NAME, PrivacySettingsFragment.class));
        // The click starts an activity, which Robolectric records instead of launching; the next
        // line takes that intent and opens it in a new host.
        privacy.findViewById(R.id.block_list).performClick();
        ListView list = (ListView) open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A ListView has no child views until it is measured and laid out; 480 by 800 gives it
        // room for the first row, so getChildAt(0) is not null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals(OTHER, ((TextView) row.findViewById(R.id.blocked_contact_number)).getText().toString());

        // Tapping the row opens a confirmation dialog, and its positive button performs the
        // unblock.
        list.performItemClick(row, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Both the local record and the server's block are checked, because the unblock has to
        // reach each of them.
        assertTrue(SignedInEngine.within(5000, () -> blocked.getBlockedNumber(OTHER) == null));
        assertTrue(SignedInEngine.within(5000, () -> !StandInServer.current().blocks(SignedInEngine.ME, OTHER)));
    }

    @Test
    public void aBlockedNumbersMessagesAndCallsDoNotArrive() throws Exception {
        // The returned id is kept to prove later that this message, sent while blocked, was never
        // stored.
        String refused = EngineStandIn.receiveMessage(OTHER, "hello");
        EngineStandIn.missedCall(OTHER, "Other");

        // The unblock goes through the service rather than the screen, and the wait for the server
        // comes before the second send, so the second message is not refused as well.
        blocked.unblockContacts(Collections.singletonList(OTHER), "374");
        assertTrue(SignedInEngine.within(5000, () -> !StandInServer.current().blocks(SignedInEngine.ME, OTHER)));
        String delivered = EngineStandIn.receiveMessage(OTHER, "again");
        EngineStandIn.missedCall(OTHER, "Other");

        assertTrue(SignedInEngine.within(5000, () -> Engine.getInstance().getStorageService().getMessageById(delivered) != null));
        // The count must be exactly 1: the call made while blocked must not be counted alongside
        // the one made after unblocking.
        assertTrue(SignedInEngine.within(5000, () -> callsFrom("+" + OTHER) == 1));
        assertNull(Engine.getInstance().getStorageService().getMessageById(refused));
        // The conversation exists because of the delivered second message, so it does not
        // contradict the refused first one.
        assertNotNull(Engine.getInstance().getStorageService().findConversation(OTHER));
    }

    /**
     * Counts the recents entries whose text equals the given number exactly; with no match it
     * returns 0.
     */
    private static int callsFrom(String number) {
        int count = 0;
        for (RecentItem item : Engine.getInstance().getStorageService().getRecentsList()) {
            if (number.equals(item.getText())) count++;
        }
        return count;
    }
}
