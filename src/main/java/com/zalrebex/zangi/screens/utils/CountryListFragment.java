/*
 * Shows a searchable list of countries and returns the chosen one to the calling activity.
 * onCreateView loads every country from the common storage service into a CountryAdapter, with
 * this fragment as its selection listener. The options menu adds a SearchView whose query changes
 * replace the shown list with search results. On selection, the ISO code is saved to preferences;
 * if the launching intent's action extra is 0 to 3, the country is returned in a result intent and
 * the activity finishes with RESULT_OK.
 */
package com.zalrebex.zangi.screens.utils;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.CountryAdapter;
import com.zalrebex.zangi.adapter.CountryAdapter.CountrySelectListener;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.pcglobalco.bingotelapp.R;

import java.util.List;

public class CountryListFragment extends BaseScreenFragment implements CountrySelectListener {
    private static String className = CountryListFragment.class.getCanonicalName();
    private RecyclerView countryList;
    public static int counter = 0;
    /**
     * Stays false once any query change has arrived, so rebuilding the menu does not skip another
     * event.
     */
    boolean firstQuery = true;
    /**
     * getCountryAt indexes this list, so it must always be replaced together with the adapter's
     * list.
     */
    private List<Country> countries = null;
    CountryAdapter adapter = null;

    public CountryListFragment() {
        setEmail(className);
        setCurrentScreen(ScreenId.COUNTRY_T);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.country_list_menu, menu);
        // Creates the shared image cache with a percentToUse of 0.05 if none exists yet.
        BaseImageLoader.initCache(getActivity().getSupportFragmentManager(), 0.05f);
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);

        SearchView.SearchAutoComplete searchTextView =
                (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout ll = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // Zeroes the left and right margins of the edit frame's own params object, then sets that
        // same object on the text field.
        if (ll != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
            params.setMargins(0, params.topMargin, 0, params.bottomMargin);
            searchTextView.setLayoutParams(params);
        }
        searchTextView.setPadding(0, searchTextView.getPaddingTop(), 0, searchTextView.getPaddingBottom());
        searchTextView.setTextColor(getResources().getColor(R.color.color_white));
        searchTextView.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchTextView.setHint(R.string.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The first change event is skipped
                if (!firstQuery) {
                    // Updates both lists, so positions passed to onCountrySelected match the rows
                    // shown.
                    countries = MainApplication.Companion.getCommonStorageService().searchCountries(s);
                    adapter.setCountries(countries);
                    adapter.notifyDataSetChanged();
                }
                firstQuery = false;
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        // Search info is attached only when the host activity has searchable configuration.
        if (searchManager.getSearchableInfo(getActivity().getComponentName()) != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu runs and builds the search UI.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.screen_country, container, false);
        countryList = (RecyclerView) v.findViewById(R.id.countrylistview);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        countryList.setLayoutManager(llm);
        countryList.setItemAnimator(new DefaultItemAnimator());
        countries = MainApplication.Companion.getCommonStorageService().getCountries();
        adapter = new CountryAdapter(countries);
        adapter.setHasStableIds(true);
        adapter.setListener(this);
        countryList.setAdapter(adapter);
        onSelectionCleared();

        return v;
    }

    private void onSelectionCleared() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Written on every pause, whether or not a country was picked.
        getPreferences().putBoolean("FROM_COUNTRY_LIST", true);
        super.onPause();
    }

    @Override
    public void onCountrySelected(int position) {
        Country country = getCountryAt(position);
        if (country == null) {
            return;
        }
        // The ISO code is saved even when no result is sent back.
        getPreferences().putString("ACTIVE_COUNTRY_ISO", country.getIso());
        Intent intent = getActivity().getIntent();
        // A missing extra gives -1, so no action is chosen and the activity stays open.
        int actionId = intent.getIntExtra(AppConstants.afterCountryItemClickAction, -1);
        String action = null;
        switch (actionId) {
            case 0:
                action = "com.pcglobalco.bingotelapp.selectCountryfirstZipCode";
                break;
            case 1:
                action = "com.pcglobalco.bingotelapp.selectRoamingCountryZipCode";
                break;
            case 2:
                action = "com.pcglobalco.bingotelapp.USER_PHONE_NUMBER";
                break;
            case 3:
                action = "com.pcglobalco.bingotelapp.USER_PHONE_NUMBER";
                break;
            default:
                break;
        }

        // The result carries only the country; the action string decides only whether a result is
        // sent.
        if (action != null) {
            Intent i = new Intent();
            // putExtra needs Country to be Serializable or Parcelable.
            i.putExtra("com.pcglobalco.bingotelapp.active_country_new", country);
            Activity a = getActivity();
            a.setResult(Activity.RESULT_OK, i);
            a.finish();
        }
    }

    /**
     * NO_POSITION shows a toast and returns null; any other position indexes countries directly,
     * so an out-of-range value throws.
     */
    public Country getCountryAt(int position) {
        if (position == RecyclerView.NO_POSITION) {
            showToastRes(R.string.not_selected);
            return null;
        }
        return countries.get(position);
    }
}
