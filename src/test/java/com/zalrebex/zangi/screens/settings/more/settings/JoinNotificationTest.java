package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/** The "contact joined" notification row of the notification settings reaches the server and stays as set. */
@RunWith(RobolectricTestRunner.class)
public class JoinNotificationTest {

    @Before
    public void signIn() throws Exception {
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.install();
        SignedInEngine.onServer(SignedInEngine.ME);
        // the setting goes to the server over the engine's channel
        SignedInEngine.register();
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private static View open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.FRAGMENT_NAME, NotificationSettingsFragment.class);
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        // Idles the main looper so the host's fragment transaction is committed before
        // findFragmentByTag runs.
        ShadowLooper.idleMainLooper();
        return host.getSupportFragmentManager().findFragmentByTag(NotificationSettingsFragment.class.getName()).getView();
    }

    private static String join() {
        // Returns null while the server has no "join" entry for the user; the polls compare with
        // "0".equals or "1".equals, so null counts as not yet set.
        return StandInServer.current().settingsFor(SignedInEngine.ME).get("join");
    }

    @Test
    public void theJoinSettingReachesTheServer() throws Exception {
        View screen = open();
        // After the resets in setup, the row starts checked.
        assertTrue(((CompoundButton) screen.findViewById(R.id.check_box_join_notification)).isChecked());

        // Clicking the row toggles the setting, and the server records "0" for off.
        screen.findViewById(R.id.show_join_notification).performClick();
        assertTrue(SignedInEngine.within(5000, () -> "0".equals(join())));

        screen = open();
        assertFalse(((CompoundButton) screen.findViewById(R.id.check_box_join_notification)).isChecked());
        screen.findViewById(R.id.show_join_notification).performClick();
        assertTrue(SignedInEngine.within(5000, () -> "1".equals(join())));
        // Read once more after the poll, so the final value is asserted directly.
        assertEquals("1", join());
    }
}
