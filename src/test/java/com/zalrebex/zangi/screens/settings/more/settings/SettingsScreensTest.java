package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppSettings;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.engine.EngineStandIn;

/** The More tab and the settings screens it and the settings list open, signed in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private FragmentActivity activity;

    @Before
    public void signIn() {
        // Reset comes before the install here and after the uninstall in stop(), so neither end of
        // a test leaves engine state for the next.
        EngineStandIn.reset();
        SignedInEngine.install();
        // A bare FragmentActivity is enough for screens that show() adds straight into the content
        // view, without the app's fragment host.
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    @After
    public void stop() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private View show(Fragment f) {
        // commitNow runs the transaction at once, so getView is already set on return; a plain
        // commit would leave it pending and return null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f.getView();
    }

    private static void layOut(View list) {
        // A RecyclerView attaches no rows until it is measured and laid out. The exact 480 by 4000
        // size is tall enough that every row is a child, so getChildCount covers the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /** Taps the More tab's row with this title; returns the intent the tap started. */
    private Intent tapMoreRow(int title) {
        RecyclerView rows = show(new SettingsFragment()).findViewById(R.id.screen_tab_recycler);
        layOut(rows);
        // Every row whose text matches is clicked. If none matches, nothing starts and the null
        // intent fails in the caller.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ScreenTabItem row = (ScreenTabItem) rows.getChildAt(i);
            if (String.valueOf(row.getItemText().getText()).equals(activity.getString(title))) {
                row.performClick();
            }
        }
        // getNextStartedActivity takes the intent off the queue, so each tap must be read once, in
        // order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the screen the intent names in the app's fragment host; returns the screen's view. */
    private static View open(Intent intent) {
        // setup drives create, start and resume. Idling the looper then runs the posted fragment
        // transaction before the lookup below.
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Class<?> screen = (Class<?>) intent.getSerializableExtra(BaseFragmentActivity.FRAGMENT_NAME);
        // The host tags the screen with its class name, which is why the class from the intent
        // finds it.
        return host.getSupportFragmentManager().findFragmentByTag(screen.getName()).getView();
    }

    /** The More tab: notifications open in the fragment host, data and storage as its own activity. */
    @Test
    public void moreTabRowsOpenTheirScreens() {
        Intent notifications = tapMoreRow(R.string.notification_settings);
        assertEquals(BaseFragmentActivity.class.getName(), notifications.getComponent().getClassName());
        assertEquals(NotificationSettingsFragment.class, notifications.getSerializableExtra(BaseFragmentActivity.FRAGMENT_NAME));
        assertEquals(DataStorageActivity.class.getName(), tapMoreRow(R.string.data_storage).getComponent().getClassName());
    }

    /** I1: a notification switch is kept in the one settings store the call sounds read (AppSettings), and reset restores it. */
    @Test
    public void callVibrateSwitchIsKeptAndReset() {
        View root = open(tapMoreRow(R.string.notification_settings));
        root.findViewById(R.id.call_inapp_vibrate_layout).performClick();
        // The same key is read through AppSettings and through the storage service, to show they
        // are one store.
        assertFalse(AppSettings.getBoolean("com.pcglobalco.bingotelapp.CALL_VIBRATE", true));
        assertFalse(Engine.getInstance().getStorageService().getBooleanPreference("com.pcglobalco.bingotelapp.CALL_VIBRATE", true));
        root.findViewById(R.id.reset_notification_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The default is false, so true can only come from the value reset wrote.
        assertTrue(AppSettings.getBoolean("com.pcglobalco.bingotelapp.CALL_VIBRATE", false));
    }

    /** I3: the message-side switch is kept in the settings store. */
    @Test
    public void messageSideSwitchIsKept() {
        View root = open(tapMoreRow(R.string.settings_title));
        root.findViewById(R.id.switch_left_right).performClick();
        // Each read uses the opposite of the expected value as its default, so a key that was
        // never written fails.
        assertTrue(Engine.getInstance().getStorageService().getBooleanPreference(AppConstants.switchToLeftKey, false));
        root.findViewById(R.id.switch_left_right).performClick();
        assertFalse(Engine.getInstance().getStorageService().getBooleanPreference(AppConstants.switchToLeftKey, true));
    }

    /** I3: picking a language stores its code and flags the change for the home screen's restart. */
    @Test
    public void choosingALanguageStoresItsCode() {
        RecyclerView list = (RecyclerView) show(new ChooseLanguageFragment());
        layOut(list);
        String[] codes = activity.getResources().getStringArray(R.array.language_cod);
        // Position 1 is paired with codes[1] below; the list and the array must stay in the same
        // order.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(codes[1], Engine.getInstance().getConfigurationService().getString(AppConstants.languageCodeKey, "default"));
        assertTrue(Engine.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false));
    }

    /** I2: the typing switch changes what the chat service reads before it sends typing. */
    @Test
    public void typingSwitchIsKept() {
        View root = show(new PrivacySettingsFragment());
        root.findViewById(R.id.typing_layout).performClick();
        assertFalse(Engine.getInstance().getStorageService().getBooleanPreference("SHOW_TYPING", true));
    }

    /** Bypassing VoIP blocking is not offered in this build: the row is hidden and a stored bypass is cleared. */
    @Test
    public void bypassVoipRowIsHiddenAndAStoredBypassCleared() {
        // The bypass is stored as the string "true" before the screen opens, so the screen itself
        // must clear it.
        Engine.getInstance().getStorageService().setPreference(AppConstants.voipBlockingResourceUri, "true");
        View root = open(tapMoreRow(R.string.settings_title));
        assertEquals(View.GONE, root.findViewById(R.id.bypass_voip_blocking_container).getVisibility());
        // The default is true, so false proves the screen wrote the cleared value.
        assertFalse(Engine.getInstance().getStorageService().getBooleanPreference(AppConstants.voipBlockingResourceUri, true));
    }

    /** I4: with night mode on, a settings screen comes up in the night configuration. */
    @Test
    public void nightModeIsApplied() {
        // The flag is static and outlives this test, so finally puts it back even when an assert
        // fails.
        AppConstants.isNightModeEnabled = true;
        try {
            ActivityController<BaseFragmentActivity> screen = Robolectric.buildActivity(BaseFragmentActivity.class, tapMoreRow(R.string.notification_settings)).setup();
            ShadowLooper.idleMainLooper();
            // Only the night bits of uiMode are compared; the rest of the configuration may
            // differ.
            int night = screen.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            assertEquals(Configuration.UI_MODE_NIGHT_YES, night);
        } finally {
            AppConstants.isNightModeEnabled = false;
        }
    }

    /** Low data usage is kept per network kind. */
    @Test
    public void lowDataWifiSwitchIsKept() {
        View root = show(new LowDataUsageFragment());
        root.findViewById(R.id.switch_wi_fi).performClick();
        assertTrue(Engine.getInstance().getStorageService().getBooleanPreference(AppConstants.lowBandwidthModeWifiResourceUri, false));
    }

    /**
     * The list starts with the hosts of the LOCAL_SERVER_HOSTS setting; a pick restarts the connection
     * (whose start stores the server's own host again) and the screen closes.
     */
    @Test
    public void serversListShowsTheConfiguredHostsAndReconnectsOnAPick() {
        Engine.getInstance().getConfigurationService().putString("LOCAL_SERVER_HOSTS", "10.0.0.7, 10.0.0.8", true);
        ListView list = open(tapMoreRow(R.string.servers_title)).findViewById(R.id.server_list);
        layOut(list);
        assertEquals("10.0.0.7", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Registration is stopped first, so isRunning afterwards can only come from the pick.
        RegistrationService.instance.stopRegistration();
        // Position 1 and id 1 pick the second host.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(RegistrationService.instance.isRunning());
        // findFragment walks up from the list to the screen that owns it. That screen's activity
        // must be finishing.
        assertTrue(Fragment.class.cast(androidx.fragment.app.FragmentManager.findFragment(list)).requireActivity().isFinishing());
    }

    /** The data-and-storage screen loads the per-chat sizes. */
    @Test
    public void dataStorageLoadsTheChatSizes() throws Exception {
        DataStorageActivity screen = Robolectric.buildActivity(DataStorageActivity.class, tapMoreRow(R.string.data_storage)).setup().get();
        // The sizes load off the main thread, so this polls for up to 5000 ms.
        assertTrue(SignedInEngine.within(5000, () -> screen.getCaches() != null));
    }
}
