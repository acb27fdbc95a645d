/*
 * Looks up the row's three views by id once, when the holder is made, so binding can fill them
 * without searching the view tree again.
 */
package com.zalrebex.zangi.screens.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;

/** A contact found by the chat search (searched_contact_list_item): avatar, name, app-user mark. */
public class ContactHolder extends RecyclerView.ViewHolder {
    public final ImageView avatar;
    public final TextView name;
    public final View zangiIcon;

    public ContactHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.avatar);
        name = itemView.findViewById(R.id.name);
        zangiIcon = itemView.findViewById(R.id.zangi_icon);
    }
}
