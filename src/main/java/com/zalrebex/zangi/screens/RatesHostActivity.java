package com.zalrebex.zangi.screens;

import android.widget.ListView;

import com.zalrebex.zangi.core.model.http.RatesListItem;

/**
 * The screen that holds the rates pages: the rates overview (RatesFragment2) and a country's
 * detail (RatesFragment), with the list of every country's rates.
 */
public interface RatesHostActivity {
    /** True while a country's detail is shown (back returns to the overview). */
    void setCanGoBack(boolean canGoBack);

    /**
     * COUNTRY_INFO takes the country's item; RATES takes null.
     */
    void show(RatesFragmentActivity.Action action, RatesListItem item);

    ListView getCountryListView();
}
