package com.zalrebex.zangi.screens.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;

/** Header row of the group message status screen ("seen by", "delivered to"). */
public class MessageStatusSectionViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;

    public MessageStatusSectionViewHolder(View itemView) {
        super(itemView);
        // The header layout must hold R.id.title, else title is null.
        title = itemView.findViewById(R.id.title);
    }
}
