/*
 * Tests the free-minutes screen and its rating screen, each hosted in BaseFragmentActivity by
 * naming the fragment class in the FRAGMENT_NAME extra. Before each test, EngineStandIn and
 * StandInServer are reset, the engine is installed, SignedInEngine.ME is put on the server and the
 * services are started. One test checks that opening a row closes the other, that the rate button
 * asks for MinutesInfoFragment, and that rating twice leaves the balance at 0.50 and shows the
 * "done before" toast. The other destroys the rating screen before its request is answered and
 * waits for the executor to drain.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The free-minutes screen: its rows open their menus one at a time, the rate button opens the
 * rating screen, where rating earns the reward once.
 */
@RunWith(RobolectricTestRunner.class)
public class GetFreeMinutesFragmentTest {

    @Before
    public void signIn() throws Exception {
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.install();
        SignedInEngine.onServer(SignedInEngine.ME);
        Engine.getInstance().startServices();
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /**
     * setup() drives the activity through create, start and resume before it is returned.
     */
    private static FragmentActivity open(Class<?> screen) {
        return screenOf(screen).setup().get();
    }

    /**
     * Returns the controller without running any lifecycle, so a caller can drive each step
     * itself. The Class is put into the intent as a Serializable, which is why it is read back
     * with getSerializableExtra.
     */
    private static org.robolectric.android.controller.ActivityController<BaseFragmentActivity> screenOf(Class<?> screen) {
        Intent intent = new Intent(MainApplication.Companion.getContext(), BaseFragmentActivity.class);
        intent.putExtra(BaseFragmentActivity.FRAGMENT_NAME, screen);
        return Robolectric.buildActivity(BaseFragmentActivity.class, intent);
    }

    @Test
    public void theRowsOpenOneAtATimeAndRatingEarnsTheRewardOnce() throws Exception {
        FragmentActivity activity = open(GetFreeMinutesFragment.class);
        activity.findViewById(R.id.rate_get).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rate_get_drop_down_menu).getVisibility());
        activity.findViewById(R.id.send_gift).performClick();
        // Advances the main looper's clock by one second so the rate row's closing animation ends
        // before its GONE state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the closing row's animation
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_gift_drop_down_menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rate_get_drop_down_menu).getVisibility());

        activity.findViewById(R.id.rate_get_button).performClick();
        // Pops the intent the click recorded; that activity is not launched, so the rating screen
        // is opened separately below.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MinutesInfoFragment.class, next.getSerializableExtra(BaseFragmentActivity.FRAGMENT_NAME));

        FragmentActivity rating = open(MinutesInfoFragment.class);
        rating.findViewById(R.id.rate_get_button).performClick();
        // Polls for up to 5000 ms. BigDecimal.equals also compares scale, so only a balance of
        // exactly 0.50 matches; 0.5 would not.
        assertTrue(SignedInEngine.within(5000, () -> new BigDecimal("0.50").equals(StandInServer.current().balanceOf(SignedInEngine.ME))));
        rating.findViewById(R.id.rate_get_button).performClick();
        String before = rating.getString(R.string.free_minutes_rate_done_before);
        assertTrue(SignedInEngine.within(5000, () -> before.equals(toastText())));
        // The balance is still 0.50 after the second rating, so the reward was not paid twice.
        assertEquals(new BigDecimal("0.50"), StandInServer.current().balanceOf(SignedInEngine.ME));
    }

    /** Leaving the rating screen before its earned minutes come back closes it quietly. */
    @Test
    public void leavingTheRatingScreenBeforeItsMinutesComeIsQuiet() throws Exception {
        // the server answers once the screen is gone
        synchronized (StandInServer.current()) {
            // The whole lifecycle, from setup to destroy, runs while this thread holds
            // StandInServer.current()'s monitor, which the comment above ties to the answer coming
            // after the screen is gone.
            screenOf(MinutesInfoFragment.class).setup().pause().stop().destroy();
        }
        // Waits up to 5000 ms until the executor has no running task and an empty queue, so the
        // screen's background request has ended.
        assertTrue(SignedInEngine.within(5000, () -> MainApplication.Companion.getExecutor().getActiveCount() == 0
                && MainApplication.Companion.getExecutor().getQueue().isEmpty()));
        // Runs any main-thread callbacks that request posted; the test passes only if none of them
        // throws.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The text of the app's latest toast (its own toast layout). */
    private static String toastText() {
        // getLatestToast is null when no toast has been shown; otherwise the text is read from the
        // custom layout's toast_layout_text view.
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_layout_text)).getText().toString();
    }
}
