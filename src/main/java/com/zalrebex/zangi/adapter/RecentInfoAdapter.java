/*
 * update replaces the rows and notifies the list, then sizes the ListView itself: it builds every
 * row once through getView, measures it unbounded, adds up the heights plus one divider per row,
 * and writes the total into the list's layout params. getView builds each row as a TextView in
 * code and picks the label and icon from the call type, adding the call length for calls that were
 * not missed.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.utils.MediaUtils;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls shared with one contact on its info screen: one row a call, with its direction, time and
 * length. The list sits inside the screen's scrolling layout, so it is made as tall as its rows.
 */
public class RecentInfoAdapter extends BaseAdapter {

    private final Context context;
    private final ListView listView;
    private final List<RecentItem> items = new ArrayList<>();

    public RecentInfoAdapter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
    }

    public void update(List<RecentItem> recentItems) {
        items.clear();
        if (recentItems != null) {
            items.addAll(recentItems);
        }
        notifyDataSetChanged();
        int height = 0;
        for (int i = 0; i < getCount(); i++) {
            // A null convert view makes getView build a fresh row just for measuring, apart from
            // the rows the list shows.
            View row = getView(i, null, listView);
            // UNSPECIFIED in both directions lets each row take its natural size; the width is not
            // limited to the list's, so a text that would wrap inside the list is measured on one
            // line.
            row.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // One divider is added per row; e.g. three rows of 40 px with a 1 px divider give 123
            // px.
            height += row.getMeasuredHeight() + listView.getDividerHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // When the list has no layout params, the computed height is dropped.
        if (params != null) {
            params.height = height;
            listView.setLayoutParams(params);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, MediaUtils.dpToPx(6), 0, MediaUtils.dpToPx(6));
        row.setCompoundDrawablePadding(MediaUtils.dpToPx(8));
        RecentItem item = items.get(position);
        int status;
        int icon;
        RecentCallType type = item.getType();
        // Missed, failed and canceled calls all show as missed with the missing icon; every type
        // other than these and incoming falls through to outgoing, using the out-call label for
        // ZANGI_OUT.
        if (type == RecentCallType.MISSED || type == RecentCallType.FAILED || type == RecentCallType.CANCELED) {
            status = R.string.status_missed;
            icon = R.drawable.ic_missing;
        } else if (type == RecentCallType.INCOMING) {
            status = R.string.status_incoming;
            icon = R.drawable.ic_incoming;
        } else {
            status = type == RecentCallType.ZANGI_OUT ? R.string.out_call : R.string.status_outgoing;
            icon = R.drawable.ic_outgoing;
        }
        String text = context.getString(status) + "  " + TimeFormatter.formatDateTime(item.getStartTime(), context);
        // Missed-type calls show no length; the others show one only when the end time is after
        // the start, e.g. a start of 1000 and an end of 61000 pass 60000 to formatDuration.
        if (status != R.string.status_missed && item.getEndTime() > item.getStartTime()) {
            text += "  " + TimeFormatter.formatDuration(item.getEndTime() - item.getStartTime());
        }
        row.setText(text);
        row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return row;
    }
}
