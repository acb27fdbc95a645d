/*
 * Each row binds one FontScaleItem from the caller's list to the shared alert-row layout: its
 * scale printed as text, and the selected icon shown only when the item reports itself selected.
 * The list is held by reference, so after changing which item is selected the caller must notify
 * the adapter for the mark to move.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.items.FontScaleItem;
import com.pcglobalco.bingotelapp.R;

import java.util.List;

/**
 * Shows the font scales, with a mark on the one in use.
 */
public class FontScaleSizeAdapter extends BaseAdapter {

    private final List<FontScaleItem> list;
    private final Context context;

    public FontScaleSizeAdapter(List<FontScaleItem> list, Context context) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated once and then reused; both views are rebound on every call, so a
        // recycled row never keeps an earlier item's mark.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.alert_list_adapter_layout, parent, false);
        }
        ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
        TextView itemText = (TextView) convertView.findViewById(R.id.item);
        // The scale is shown as plain String.valueOf text, with no unit or formatting.
        itemText.setText(String.valueOf(list.get(position).getScale()));
        selectedIcon.setVisibility(list.get(position).isSelected() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
