package com.zalrebex.zangi.screens.conversations;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Holder of a chat-list row; the row view (ConversationListItem) binds itself. */
public class ConversationItemHolder extends RecyclerView.ViewHolder {
    public ConversationItemHolder(View itemView) {
        // Nothing is kept here: the row view binds its own content.
        super(itemView);
    }
}
