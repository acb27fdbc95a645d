/*
 * setItems replaces the item list and redraws. getView reuses a row only when it is a
 * SwitchCompat, otherwise builds one in code, then binds it to one SwitchItem. A switch's state
 * lives on its item, so flipping a row writes straight into the list the caller passed.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.items.SwitchItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One switch per feature item; turning it changes the item's state.
 */
public class FunctionalitySwitchAdapter extends BaseAdapter {
    private final Context context;
    private List<SwitchItem> items = new ArrayList<>();

    public FunctionalitySwitchAdapter(Fragment fragment, Context context) {
        this.context = context;
    }

    public void setItems(List<SwitchItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SwitchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwitchCompat row = convertView instanceof SwitchCompat ? (SwitchCompat) convertView : new SwitchCompat(context);
        final SwitchItem item = items.get(position);
        // The old listener is detached before setChecked; otherwise binding a recycled row would
        // fire the previous item's listener and overwrite that item's state with this item's
        // value.
        row.setOnCheckedChangeListener(null);
        row.setText(item.getName());
        row.setChecked(item.isEnabled());
        // The lambda captures this position's item, so a later flip changes that item only.
        row.setOnCheckedChangeListener((button, isChecked) -> item.setEnabled(isChecked));
        return row;
    }
}
