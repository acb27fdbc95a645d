package com.zalrebex.zangi.screens.gifs;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.sms.Giphy;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The chat's GIF strip above the input: the GIFs the user keeps whose id (the GIF's address) holds the text typed
 * so far (all of them for no text), playing; a tap sends one to the open chat.
 */
public class GifLinearLayout extends LinearLayout {
    /**
     * Built empty; update() fills it. The adapter is given the screen width in pixels.
     */
    private final GiphyGridAdapter adapter;
    private String searchedText = "";

    public GifLinearLayout(Context context) {
        super(context);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter = new GiphyGridAdapter(new ArrayList<>(), context, context.getResources().getDisplayMetrics().widthPixels);
        // the adapter's "paused" state is the one that plays the GIFs and sends a tapped one
        adapter.pause(false);
        list.setAdapter(adapter);
        addView(list, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Takes effect only at the next update().
     */
    public void setSearchedText(String text) {
        // Trimmed and lower-cased with the root locale, as the ids are in update(), so the match
        // doesn't depend on the device language; null counts as no text.
        searchedText = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }

    /** Reloads the kept GIFs that match the searched text. */
    public void update() {
        ArrayList<Giphy> found = new ArrayList<>();
        for (Giphy giphy : Engine.getInstance().getStorageService().getGiphies()) {
            // Empty text takes every kept GIF; a GIF with no id never matches a non-empty search.
            if (searchedText.isEmpty() || (giphy.getId() != null && giphy.getId().toLowerCase(Locale.ROOT).contains(searchedText))) {
                found.add(giphy);
            }
        }
        adapter.setGiphies(found);
    }
}
