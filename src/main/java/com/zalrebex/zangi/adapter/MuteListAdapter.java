/*
 * Each row binds one MuteItem from the caller's list to the shared alert-row layout: the item's
 * name as text, and the selected icon shown only while the item is checked. The list is held by
 * reference, so the mark follows the items once the caller updates them and notifies the adapter.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.items.MuteItem;
import com.pcglobalco.bingotelapp.R;

import java.util.List;

/**
 * Shows the mute choices with a mark on the checked one.
 */
public class MuteListAdapter extends BaseAdapter {

    private final List<MuteItem> list;
    private final Context context;

    public MuteListAdapter(List<MuteItem> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; the text and the icon are both set on every bind, so no
        // mark carries over from an earlier item.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.alert_list_adapter_layout, parent, false);
        }
        ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
        TextView itemText = (TextView) convertView.findViewById(R.id.item);
        itemText.setText(list.get(position).getName());
        selectedIcon.setVisibility(list.get(position).isChecked() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
