package com.zalrebex.zangi.screens.gifs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The emoji panel's GIF page: a search field over the GIFs the app keeps (those whose id, the GIF's
 * address, holds the text; all of them for no text). A tap sends a GIF to the open chat; a long
 * press hands it to the OnGifSelectedListener (the preview).
 */
public class GiphyFragment extends Fragment implements GiphyGridAdapter.OnGiphyListener {

    /**
     * Told of the GIF that the adapter hands back through onGiphySelected.
     */
    public interface OnGifSelectedListener {
        void onGifSelected(GiphyResult gif);
    }

    private OnGifSelectedListener gifSelectedListener;
    private GiphyGridAdapter adapter;
    private String searchedText = "";

    public void setGifSelectedListener(OnGifSelectedListener listener) {
        gifSelectedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(getContext());
        search.setHint(R.string.search);
        search.setSingleLine(true);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters the whole kept list again, normalised as in findGiphies.
                searchedText = s.toString().trim().toLowerCase(Locale.ROOT);
                adapter.setGiphies(findGiphies());
            }
        });
        root.addView(search);
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Filled at once from the current search text; a view built again starts from the last
        // text seen.
        adapter = new GiphyGridAdapter(findGiphies(), getContext(), getResources().getDisplayMetrics().widthPixels);
        adapter.setListener(this);
        // the adapter's "paused" state is the one that plays the GIFs and sends a tapped one
        adapter.pause(false);
        list.setAdapter(adapter);
        // Height 0 with weight 1: the list takes all the height left under the search field.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /**
     * Same rule as GifLinearLayout: empty text takes all, and a GIF with no id only shows when
     * there is no text.
     */
    private ArrayList<Giphy> findGiphies() {
        ArrayList<Giphy> found = new ArrayList<>();
        for (Giphy giphy : Engine.getInstance().getStorageService().getGiphies()) {
            if (searchedText.isEmpty() || (giphy.getId() != null && giphy.getId().toLowerCase(Locale.ROOT).contains(searchedText))) {
                found.add(giphy);
            }
        }
        return found;
    }

    /** Shows the GIFs still (the panel is hidden). */
    public void pauseAnimations() {
        // Null until the view is built; calls before that do nothing.
        if (adapter != null) {
            // resume() is the adapter's still state, the reverse of pause(false).
            adapter.resume();
        }
    }

    /** Plays the GIFs again. */
    public void resumeAnimations() {
        if (adapter != null) {
            adapter.pause(false);
        }
    }

    /**
     * Left empty: the list is rebuilt only when the search text changes.
     */
    @Override
    public void onGiphiesChanged() {
    }

    @Override
    public void onGiphySelected(GiphyResult giphy) {
        // With no listener set, a long-pressed GIF is ignored.
        if (gifSelectedListener != null) {
            gifSelectedListener.onGifSelected(giphy);
        }
    }
}
