/*
 * Shows the languages in a RecyclerView built in code, with this fragment as the adapter's select
 * listener. The list read in onCreateView is kept in a field, so onLanguageSelected can find the
 * item at the tapped position. A negative position, or a pick of the already selected language,
 * does nothing.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.adapter.LanguageAdapter;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.items.LanguageItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.List;

/**
 * Lists the app's languages with the chosen one checked. Picking another stores its code and
 * restarts the home screen in it; the change flag makes HomeActivity apply the locale and reopen
 * this list.
 */
public class ChooseLanguageFragment extends BaseScreenFragment implements LanguageAdapter.LanguageSelectListener {
    private static final String className = ChooseLanguageFragment.class.getCanonicalName();
    private List<LanguageItem> languages;

    public ChooseLanguageFragment() {
        setEmail(className);
        setCurrentScreen(ScreenId.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Kept so that positions reported by the adapter map to the items it shows.
        // onLanguageSelected needs this to have run first.
        languages = getLanguageItems();
        recyclerView.setAdapter(new LanguageAdapter(this, languages));
        return recyclerView;
    }

    @Override
    public void onLanguageSelected(int position) {
        // The negative check comes before indexing, so get is never called with a position below
        // zero.
        if (position < 0 || languages.get(position).isSelected()) {
            return;
        }
        // The flag is stored before changeLanguage runs, so it is already written when the home
        // screen starts again.
        getPreferences().putBoolean(AppConstants.isLanguageChangeKey, true, true);
        changeLanguage(languages.get(position).getCode());
    }
}
