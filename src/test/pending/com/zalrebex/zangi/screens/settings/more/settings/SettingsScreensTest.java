package com.zalrebex.zangi.screens.settings.more.settings;

// DRAFT (settings, session 2): drop into src/test/java/com/zalrebex/zangi/screens/settings/more/settings/ once
// BaseScreenFragment, SettingsFragment2, ChooseLanguageFragment, PrivacySettingsFragment are in the build. Not yet run.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.util.AppConstants;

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
}
