/*
 * Lists SoundItem entries by name for an alert dialog and shows a selection icon next to each item
 * whose isSelected() is true. Rows are reused through a view holder kept in the view's tag.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.items.SoundItem;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class AlertStringListAdapter extends BaseAdapter {

    ArrayList<SoundItem> list;
    Context context;
    private AlertStringViewHolder holder;

    public AlertStringListAdapter(List<SoundItem> list, Context context) {
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException at construction.
        this.list = (ArrayList<SoundItem>) list;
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means the list has no row to reuse, so a new one is inflated and its
        // holder is attached as the tag.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.alert_list_adapter_layout, null);
            holder = new AlertStringViewHolder();
            holder.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
            holder.itemText = (TextView) convertView.findViewById(R.id.item);
            convertView.setTag(holder);
        } else {
            holder = (AlertStringViewHolder) convertView.getTag();
        }
        holder.itemText.setText(list.get(position).getName());
        // Both branches set visibility, because a recycled row may still show the selection state
        // of the item it held before.
        if (list.get(position).isSelected()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the icon and text views of one row; it is stored in the row's tag and also assigned
     * to the holder field.
     */
    class AlertStringViewHolder {
        ImageView selectedIcon;
        TextView itemText;
    }
}
