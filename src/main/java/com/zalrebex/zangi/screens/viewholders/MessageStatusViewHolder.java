package com.zalrebex.zangi.screens.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;

/**
 * One member's row on the group message status screen: avatar, name and the time the member got
 * or saw the message.
 */
public class MessageStatusViewHolder extends RecyclerView.ViewHolder {
    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView dateView;

    public MessageStatusViewHolder(View itemView) {
        super(itemView);
        avatarView = itemView.findViewById(R.id.avatar);
        nameView = itemView.findViewById(R.id.name);
        dateView = itemView.findViewById(R.id.date);
    }

    /**
     * Handed out so an avatar loader can fill it; name and date change only through the setters.
     */
    public ImageView getAvatarView() {
        return avatarView;
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setDate(String date) {
        // Shown as given; the caller formats it.
        dateView.setText(date);
    }
}
