/*
 * Carries the click listeners for the chat list header's first and second buttons as fixed values.
 * The getters return each listener exactly as it was passed in, including null.
 */
package com.zalrebex.zangi.screens.conversations;

import android.view.View;

/** The chat list's header row: what each of its two buttons does. */
public class ChatTabHeaderItem {
    private final View.OnClickListener firstListener;
    private final View.OnClickListener secondListener;

    public ChatTabHeaderItem(View.OnClickListener firstListener, View.OnClickListener secondListener) {
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    public View.OnClickListener getFirstListener() {
        return firstListener;
    }

    public View.OnClickListener getSecondListener() {
        return secondListener;
    }
}
