/*
 * Adds the feature-switch fragment to a bare activity and checks that its list holds 24 items,
 * with item 15 being the language switch that matches AppConstants.isBetaFeaturesEnabled. It then
 * toggles that row's switch and expects the item's state to invert.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.items.SwitchItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * I6: the feature-switch screen lists each flag with its current AppConstants state, and a switch
 * turns its item.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionalitySwitchFragmentTest {

    @Test
    public void listsTheFlagsAndTurnsThem() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FunctionalitySwitchFragment fragment = new FunctionalitySwitchFragment();
        // commitNow creates the fragment's list before getListView is called.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = fragment.getListView();
        assertEquals(24, list.getAdapter().getCount());
        SwitchItem language = (SwitchItem) list.getAdapter().getItem(15);
        assertEquals("IS_LANGUAGE", language.getName());
        assertEquals(AppConstants.isBetaFeaturesEnabled, language.isEnabled());

        // Position 15 is used for both the item and its row view; afterwards the test expects the
        // item to differ from AppConstants.isBetaFeaturesEnabled, so the toggle changes the item
        // alone.
        SwitchCompat row = (SwitchCompat) list.getAdapter().getView(15, null, list);
        assertEquals(language.isEnabled(), row.isChecked());
        row.toggle();
        assertEquals(!AppConstants.isBetaFeaturesEnabled, language.isEnabled());
    }
}
