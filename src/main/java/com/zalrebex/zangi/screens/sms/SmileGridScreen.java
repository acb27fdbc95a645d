/*
 * Shows smileys from a SmileyProvider in a seven-column grid built in code, and turns a tapped
 * smiley into styled text for a listener. The fragment is its own click listener. A tap looks up
 * the adapter item, parses its text into a SpannableStringBuilder and passes the result to the
 * public listener field, which callers set after construction.
 */
package com.zalrebex.zangi.screens.sms;

import android.os.Build;
import android.os.Bundle;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrebex.zangi.adapter.ImageGridAdapter;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.SmileyProvider;
import com.pcglobalco.bingotelapp.R;

public class SmileGridScreen extends BaseScreenFragment implements ImageGridAdapter.ImageClickListener {

    public interface OnSmileSelectedListener {
        void onSmileReady(SpannableStringBuilder stringBuilder);
    }
    public SmileGridScreen.OnSmileSelectedListener listener;
    private static final String TAG22 = SmileGridScreen.class.getSimpleName();
    private ImageGridAdapter smileAdapter;

    public SmileGridScreen() {
        // Passes the class's simple name to setEmail and marks the screen as the smile grid.
        setEmail(TAG22);
        setCurrentScreen(ScreenId.SMILE_GRID);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        smileAdapter = new ImageGridAdapter(getActivity(), new SmileyProvider());
        RecyclerView recyclerView = onSelectionCleared();
        RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 7);
        recyclerView.setLayoutManager(gridLayoutManager);
        smileAdapter.setClickListener(this);
        recyclerView.setAdapter(smileAdapter);
        return recyclerView;
    }

    @Override
    public void onItemClick(int position) {
        // Each adapter item is cast to a Pair whose second element is the smiley's text, and
        // parseEmojisResult fills the builder from it using this fragment's resources. With no
        // listener set, the tap builds the text and then drops it.
        Pair smiley = (Pair)smileAdapter.getItemAt(position);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SmileGetterItem.Companion.parseEmojisResult((String) smiley.second, builder, this.getResources());
        if (listener != null) {
            listener.onSmileReady(builder);
        }
    }

    /**
     * Builds a fresh full-size RecyclerView with a white background on each call. Context.getColor
     * exists only from API 23, so older devices read the color through Resources.
     */
    public RecyclerView onSelectionCleared() {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recyclerView.setBackgroundColor(this.getContext().getColor(R.color.color_white));
        } else {
            recyclerView.setBackgroundColor(this.getResources().getColor(R.color.color_white));
        }
        return recyclerView;
    }

}
