/*
 * Drives the multi-select contact list in its INVITE_FRIENDS mode over two phone contacts, Anna
 * and Boris. open() fills the contacts and grants READ_CONTACTS, then starts the signed-in
 * engine's services and builds the fragment host. It then keeps three views from the fragment's
 * root: the chosen-avatar strip, the contact list and the done button. tick checks a list row and
 * lays out the strip again. The tests read both views' counts and the SMS intent that done starts.
 */
package com.zalrebex.zangi.screens.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.enums.ContactListMode;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;

/**
 * The multi-select contact list as "invite friends" opens it (the navigator's fragment host with
 * the INVITE_FRIENDS mode), over phone contacts who are not app users.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectFragmentTest {

    /**
     * The contact list is the root's second child. The chosen strip is its first, and done is its
     * third.
     */
    private ListView list;
    private RecyclerView chosen;
    private View done;

    @Before
    public void open() throws Exception {
        // Resets the engine state first, so contacts and permissions from an earlier test do not
        // carry over.
        EngineStandIn.reset();
        ContactsStandIn.install();
        ContactsStandIn.add("Anna Petrosyan", "+37491000007");
        ContactsStandIn.add("Boris Sargsyan", "+37491000008");
        // Without READ_CONTACTS the phone contacts would not be read into the list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        SignedInEngine.install();
        Engine engine = Engine.getInstance();
        // startServices runs before startServices2.
        engine.startServices();
        engine.startServices2();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.FRAGMENT_NAME, MultiSelectFragment.class)
                .putExtra(AppConstants.loadOnlyNotZangiContactsAction, ContactListMode.INVITE_FRIENDS);
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        // Runs pending main-looper work so the fragment's view exists before findFragmentByTag
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup screen = (ViewGroup) host.getSupportFragmentManager().findFragmentByTag(MultiSelectFragment.class.getName()).getView();
        chosen = (RecyclerView) screen.getChildAt(0);
        list = (ListView) screen.getChildAt(1);
        done = screen.getChildAt(2);
    }

    @After
    public void close() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private void tick(int position) {
        // Clicks the row at position, passing no view and the position as its id.
        list.performItemClick(null, position, position);
        // Lays out the strip at 480 by 200 after each tick, so it creates views for the chosen
        // avatars. The avatar-tap test clicks its first child.
        chosen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chosen.layout(0, 0, 480, 200);
    }

    @Test
    public void theTickedContactsAreInvitedInOneSms() {
        // Both added contacts are listed, because neither is an app user.
        assertEquals(2, list.getAdapter().getCount());
        tick(0);
        tick(1);
        assertEquals(2, chosen.getAdapter().getItemCount());

        done.performClick();

        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recipients are the scheme-specific part of the SENDTO data. Both ticked numbers must
        // be in that one intent.
        String to = sms.getData().getSchemeSpecificPart();
        assertTrue(to, to.contains("37491000007") && to.contains("37491000008"));
    }

    @Test
    public void tappingAChosenAvatarUnticksItsContact() {
        tick(0);
        tick(1);

        ((ViewGroup) chosen.getChildAt(0)).getChildAt(0).performClick();

        // Tapping the first avatar removes it from the strip and unchecks its row, so both counts
        // drop from 2 to 1.
        assertEquals(1, chosen.getAdapter().getItemCount());
        assertEquals(1, list.getCheckedItemCount());
    }
}
