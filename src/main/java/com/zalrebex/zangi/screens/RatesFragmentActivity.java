/*
 * Hosts the rates pages in one container and keeps the country list, which lives in the activity's
 * own layout, in step with them. The overview page opens first and gets no back-stack entry. Each
 * country detail replaces it and is pushed onto the back stack, so the back-stack count shows
 * whether a detail is on screen. Back, from the key or the toolbar, pops the detail and shows the
 * list again.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.screens.settings.more.settings.RatesFragment;
import com.zalrebex.zangi.screens.settings.more.settings.RatesFragment2;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.pcglobalco.bingotelapp.R;

/**
 * The rates screen: the overview (own country, top destinations) above the list of every country's
 * rates; a tapped country or top destination opens its per-prefix detail.
 */
public class RatesFragmentActivity extends AppModeNotifierActivity implements RatesHostActivity {

    /**
     * RATES shows the overview page; COUNTRY_INFO shows the detail of one RatesListItem.
     */
    public enum Action {
        RATES, COUNTRY_INFO
    }

    private ListView countryListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rates_fragment_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.rates_title);
        countryListView = findViewById(R.id.rates_country_list);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This cast fails unless the list's adapter holds RatesListItem entries.
                show(Action.COUNTRY_INFO, (RatesListItem) parent.getItemAtPosition(position));
            }
        });
        show(Action.RATES, null);
    }

    @Override
    public void setCanGoBack(boolean canGoBack) {
        // The list is hidden while a detail covers the container and shown again with the
        // overview.
        countryListView.setVisibility(canGoBack ? View.GONE : View.VISIBLE);
    }

    @Override
    public void show(Action action, RatesListItem item) {
        if (action == Action.COUNTRY_INFO) {
            RatesFragment fragment = new RatesFragment();
            fragment.setRatesHost(this);
            fragment.setSelectedRate(item);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment)
                    .addToBackStack(null).commit();
        } else {
            RatesFragment2 fragment = new RatesFragment2();
            fragment.setRatesHost(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commit();
        }
    }

    @Override
    public ListView getCountryListView() {
        return countryListView;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super has popped the stack. With one detail open, the count drops from 1
        // to 0 and the list reappears; with none open, super closes the activity.
        setCanGoBack(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow takes the same path as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
