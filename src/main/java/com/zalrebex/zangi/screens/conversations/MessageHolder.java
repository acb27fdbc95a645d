/*
 * Caches the four views of a searched-message row, each looked up once by id when the holder is
 * made. They are exposed as final public fields so the code binding search results can fill them
 * directly on each rebind.
 */
package com.zalrebex.zangi.screens.conversations;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;

/** A message found by the chat search (searched_message_item): sender, time and text. */
public class MessageHolder extends RecyclerView.ViewHolder {
    public final ImageView avatar;
    public final TextView contactName;
    public final TextView timeText;
    public final TextView messageText;

    public MessageHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.avatar);
        contactName = itemView.findViewById(R.id.contact_name);
        timeText = itemView.findViewById(R.id.time_text);
        messageText = itemView.findViewById(R.id.message_text);
    }
}
