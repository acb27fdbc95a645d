package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.pcglobalco.bingotelapp.R;

import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

/**
 * Hosts any one screen fragment under its toolbar (the action bar): the fragment class comes in the FragmentName extra, and the
 * intent's other extras become its arguments. sInstance is the live host, if any.
 */
public class BaseFragmentActivity extends AppModeNotifierActivity {
    public static final String FRAGMENT_NAME = "com.pcglobalco.bingotelapp.FragmentName";
    /**
     * Cleared in onDestroy only while it still points here, so an older host ending does not clear
     * a newer one.
     */
    public static BaseFragmentActivity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.base_fragment_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the fragment, and creating it again would
        // duplicate it. The toolbar is set up either way.
        if (savedInstanceState != null) return;
        Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra(FRAGMENT_NAME);
        // Without the extra there is nothing to show, so the host closes.
        if (fragmentClass == null) {
            finish();
            return;
        }
        // This goes through the fragment factory, as a restore does, so a custom factory applies
        // both times.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass.getName());
        // All extras, FragmentName included, become the arguments.
        fragment.setArguments(getIntent().getExtras());
        // The fragment is tagged with its class name, so it can be found by that name.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment, fragmentClass.getName()).commit();
    }

    /**
     * A screen with an app bar of its own (SlidingSearchFragment) shows it instead of the host's toolbar, and keeps the
     * title it gave it: the activity's own title is handed to the action bar here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        CharSequence title = getSupportActionBar() != null ? getSupportActionBar().getTitle() : null;
        super.onPostCreate(savedInstanceState);
        if (getSupportFragmentManager().findFragmentById(R.id.main_layout_general) instanceof SlidingSearchFragment) {
            // The shadow goes with the toolbar, as the fragment's own bar replaces both.
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts as Back, returning to whichever screen opened this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }
}
