/*
 * Reuses SettingsFragment2's view and sets the action bar title to the settings string when the
 * host activity has an action bar.
 */
package com.zalrebex.zangi.screens.sms;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.screens.settings.more.settings.SettingsFragment2;
import com.pcglobalco.bingotelapp.R;

public class SmsSettingsFragment extends SettingsFragment2 {
    private static final String CLASS_NAME = SmsSettingsFragment.class.getCanonicalName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The host is cast to AppCompatActivity. Its support bar can still be null, so the title
        // is set only when the bar exists.
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Adds nothing beyond the parent's behaviour.
        super.onViewCreated(view, savedInstanceState);
    }
}
