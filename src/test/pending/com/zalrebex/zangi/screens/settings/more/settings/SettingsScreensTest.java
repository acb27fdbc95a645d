package com.zalrebex.zangi.screens.settings.more.settings;

// DRAFT (settings, sessions 2-3): move into src/test/java/com/zalrebex/zangi/screens/settings/more/settings/ once
// the BaseScreenFragment cycle (with the settings screens) is in the build. Not yet run.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.engine.EngineStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private FragmentActivity activity;

    @Before
    public void signIn() {
        EngineStandIn.reset();
        SignedInEngine.install();
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    @After
    public void stop() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private View show(androidx.fragment.app.Fragment f) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f.getView();
    }

    /** I3: the message-side switch is kept in the contact manager's settings. */
    @Test
    public void messageSideSwitchIsKept() {
        View root = show(new SettingsFragment2());
        root.findViewById(R.id.switch_left_right).performClick();
        assertTrue(Engine.getInstance().getStorageService().getBooleanPreference(AppConstants.switchToLeftKey, false));
        root.findViewById(R.id.switch_left_right).performClick();
        assertFalse(Engine.getInstance().getStorageService().getBooleanPreference(AppConstants.switchToLeftKey, true));
    }

    /** I3: picking a language stores its code and flags the change for the home screen's restart. */
    @Test
    public void choosingALanguageStoresItsCode() {
        RecyclerView list = (RecyclerView) show(new ChooseLanguageFragment());
        list.measure(0, 0); list.layout(0, 0, 480, 2000);
        String[] codes = activity.getResources().getStringArray(R.array.language_cod);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(codes[1], Engine.getInstance().getConfigurationService().getString(AppConstants.languageCodeKey, "default"));
        assertTrue(Engine.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false));
    }

    /** I1: a notification switch is kept in the one settings store the call sounds read (AppSettings), and reset restores it. */
    @Test
    public void callVibrateSwitchIsKeptAndReset() {
        View root = show(new NotificationSettingsFragment());
        root.findViewById(R.id.call_inapp_vibrate_layout).performClick();
        assertFalse(AppSettings.getBoolean("com.pcglobalco.bingotelapp.CALL_VIBRATE", true));
        assertFalse(Engine.getInstance().getStorageService().getBooleanPreference("com.pcglobalco.bingotelapp.CALL_VIBRATE", true));
        root.findViewById(R.id.reset_notification_layout).performClick();
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null) dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppSettings.getBoolean("com.pcglobalco.bingotelapp.CALL_VIBRATE", false));
    }

    /** I2: the typing switch changes what the chat service reads before it sends typing. */
    @Test
    public void typingSwitchIsKept() {
        View root = show(new PrivacySettingsFragment());
        root.findViewById(R.id.typing_layout).performClick();
        assertFalse(Engine.getInstance().getStorageService().getBooleanPreference("SHOW_TYPING", true));
    }

    /** B4: low data usage is kept per network kind. */
    @Test
    public void lowDataWifiSwitchIsKept() {
        View root = show(new LowDataUsageFragment());
        root.findViewById(R.id.switch_wi_fi).performClick();
        assertTrue(Engine.getInstance().getStorageService().getBooleanPreference(AppConstants.lowBandwidthModeWifiResourceUri, false));
    }

    /** B3: the list starts with the hosts of the LOCAL_SERVER_HOSTS setting; a pick is stored as the engine's host. */
    @Test
    public void serversListShowsTheConfiguredHostsAndStoresThePick() {
        Engine.getInstance().getConfigurationService().putString("LOCAL_SERVER_HOSTS", "10.0.0.7, 10.0.0.8", true);
        ListView list = show(new ServersFragment()).findViewById(R.id.server_list);
        list.measure(0, 0); list.layout(0, 0, 480, 2000);
        assertEquals("10.0.0.7", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("10.0.0.8", Engine.getInstance().getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null));
    }

    /** E16: the data-and-storage screen loads the per-chat sizes and hands them to its cache list. */
    @Test
    public void dataStorageLoadsTheChatSizes() throws Exception {
        DataStorageActivity screen = Robolectric.buildActivity(DataStorageActivity.class).setup().get();
        assertTrue(SignedInEngine.within(5000, () -> screen.getCaches() != null));
        assertNotNull(screen.cacheFragment);
    }
}
