/*
 * update swaps in a new server list, and getView shows each server's host in a plain TextView
 * built in code, with 16 sp text and 16 dp padding. update does not notify the list, so a caller
 * that changes the servers must call notifyDataSetChanged afterwards for the rows to redraw.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.items.ServerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers list: one row per server, showing its host.
 */
public class ServersListAdapter extends BaseAdapter {

    private final Context context;
    private List<ServerItem> servers = new ArrayList<>();

    public ServersListAdapter(Context context) {
        this.context = context;
    }

    public void update(List<ServerItem> servers) {
        this.servers = servers;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast expects recycled views to be this adapter's TextViews; only a null convert view
        // gets a new one.
        TextView hostView = (TextView) convertView;
        if (hostView == null) {
            // 16 dp in pixels, truncated by the cast: density 2.0 gives 32 px, and density 1.33
            // gives 21.28, which becomes 21.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            hostView = new TextView(context);
            // The one-argument setTextSize is in sp, so the text follows the system font scale.
            hostView.setTextSize(16);
            hostView.setPadding(padding, padding, padding, padding);
        }
        hostView.setText(servers.get(position).getHost());
        return hostView;
    }
}
