/*
 * Builds bottom sheet menu rows from SheetItem entries, each an optional icon plus text taken from
 * a string resource or a plain string. The row whose icon is ic_action_out_call shows the current
 * call name from Identity's live data when one is set, and its text resource otherwise. It also
 * observes that live data, so the label follows later changes while the activity lives. Rows are
 * recycled through a holder that records the icon of the item it shows.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.core.util.Identity;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetAdapter extends BaseAdapter {
    /**
     * The initial empty list is replaced by the constructor argument.
     */
    private List<SheetItem> objectList = new ArrayList<>();
    private final LayoutInflater inflater;

    public BottomSheetAdapter(Context context, List<SheetItem> list) {
        inflater = LayoutInflater.from(context);
        objectList = list;
    }

    @Override
    public int getCount() {
        return objectList.size();
    }

    @Override
    public Object getItem(int position) {
        return objectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BottomSheetViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bottom_sheet_list_item, parent, false);
            holder = new BottomSheetViewHolder();
            holder.textView = convertView.findViewById(R.id.sheet_item_text);
            holder.iconView = convertView.findViewById(R.id.sheet_item_icon);
            convertView.setTag(holder);
        } else {
            holder = (BottomSheetViewHolder) convertView.getTag();
        }
        SheetItem item = objectList.get(position);
        // Icon 0 means no icon; the else branch restores visibility, so a recycled row that
        // was hidden is shown again.
        if (item.getIcon() == 0) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(item.getIcon());
            // iconId lets the live-data callback below tell whether this row still shows the call
            // item; it is written only when the item has an icon.
            holder.iconId = item.getIcon();
        }
        // The call item is recognised by its icon id alone: a call name such as "Office" is shown
        // as is, and an empty or null name falls back to the item's text resource.
        if (item.getIcon() == R.drawable.ic_action_out_call) {
            String name = Identity.instance.getCallNameLiveData().getValue();
            if (!TextUtils.isEmpty(name)) {
                holder.textView.setText(name);
            } else {
                holder.textView.setText(item.getTextResId());
            }
            // Observing needs a lifecycle owner, and only an AppCompatActivity context is used as
            // one; in any other context the label is set once and not updated.
            if (holder.textView.getContext() instanceof AppCompatActivity) {
                final BottomSheetViewHolder holder1 = holder;
                // Each getView call for this item registers one more observer; LiveData removes
                // them when the activity is destroyed.
                Identity.instance.getCallNameLiveData().observe((AppCompatActivity) (holder.textView.getContext()), value -> {
                    // The holder may since have been recycled for another item, and this check
                    // keeps the callback from overwriting that item's text.
                    if (holder1.iconId == R.drawable.ic_action_out_call) {
                        if (!TextUtils.isEmpty(value)) {
                            holder1.textView.setText(value);
                        } else {
                            holder1.textView.setText(item.getTextResId());
                        }
                    }
                });
            }
        } else {
            // A non-zero resource id wins; the String constructor sets it to 0, so its text is
            // used instead.
            if (item.getTextResId() != 0) {
                holder.textView.setText(item.getTextResId());
            } else {
                holder.textView.setText(item.getText());
            }
        }
        return convertView;
    }

    /**
     * Caches the row's text and icon views together with the icon id last bound, which the
     * call-name observer reads.
     */
    private class BottomSheetViewHolder {
        TextView textView;
        ImageView iconView;
        int iconId;
    }

    /**
     * Pairs an icon resource id, where 0 means no icon, with either a text resource id or a
     * string. Each constructor fills one of these and sets the other to 0 or to an empty string.
     */
    public static class SheetItem {
        private int icon;
        private int textResId;
        private String text;

        public SheetItem(int icon, int textResId) {
            this.icon = icon;
            this.textResId = textResId;
            this.text = "";
        }

        public SheetItem(int icon, String text) {
            this.icon = icon;
            this.text = text;
            this.textResId = 0;
        }

        public int getIcon() {
            return icon;
        }

        public int getTextResId() {
            return textResId;
        }

        public void setTextResId(int textResId) {
            this.textResId = textResId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
