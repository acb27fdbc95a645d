/*
 * Each row shows one RatesListItem from the caller's list in the platform's two-line layout: the
 * description on top, and below it the landline rate and then the mobile rate, each to two
 * decimals with the per-minute suffix. The list is held by reference, and ids are positions.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.pcglobalco.bingotelapp.R;

import java.util.List;
import java.util.Locale;

/**
 * Every country's call rates: the country's name, and its landline and mobile price a minute.
 */
public class RateCountryAdapter extends BaseAdapter {
    private final List<RatesListItem> countries;
    private final Context context;

    public RateCountryAdapter(List<RatesListItem> countries, Context context) {
        this.countries = countries;
        this.context = context;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public RatesListItem getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        RatesListItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getDescription());
        String minute = context.getString(R.string.value_minute);
        ((TextView) view.findViewById(android.R.id.text2)).setText(String.format(Locale.getDefault(), "%.2f%s  %.2f%s",
                item.getLendline(), minute, item.getMobile(), minute));
        return view;
    }
}
