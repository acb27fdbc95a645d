/*
 * Holds the header row's two buttons, each found once by id when the holder is made, so a binder
 * can set their text and click listeners without looking them up again on every rebind.
 */
package com.zalrebex.zangi.screens.conversations;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;

/** The chat list's header row (chat_tab_list_header): two switch buttons. */
public class ChatTabHeaderHolder extends RecyclerView.ViewHolder {
    private final Button firstButton;
    private final Button secondButton;

    public ChatTabHeaderHolder(View itemView) {
        super(itemView);
        firstButton = itemView.findViewById(R.id.first_button);
        secondButton = itemView.findViewById(R.id.second_button);
    }

    public Button getFirstButton() {
        return firstButton;
    }

    public Button getSecondButton() {
        return secondButton;
    }
}
