package com.zalrebex.zangi.interfaces;

import android.view.View;

/** Taps and long presses on a list row, with the row's view and its adapter position. */
public interface ConversationItemListener {
    /**
     * position is the adapter position at the moment of the tap.
     */
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
