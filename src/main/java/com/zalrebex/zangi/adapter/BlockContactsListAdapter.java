/*
 * Shows blocked contact entries in recycled list rows, each row with the entry's name, number and
 * number type. getItems hands callers the backing list but reports an empty list as null.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.items.BlockContactItem;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class BlockContactsListAdapter extends BaseAdapter {


    /**
     * The initial empty list is replaced by the constructor argument, which must be non-null for
     * getCount to work.
     */
    private List<BlockContactItem> zangiNumbers = new ArrayList<BlockContactItem>();
    private Context mContext;
    private LayoutInflater inflater;

    public BlockContactsListAdapter(List<BlockContactItem> zangiNumbers, Context context) {
        this.zangiNumbers = zangiNumbers;
        // The inflater is created once here and reused for every new row.
        inflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    /**
     * Returns null, not an empty list, when there are no items, so callers must check for null.
     * With one or more items it returns the same list object the adapter reads from.
     */
    public List<BlockContactItem> getItems() {
        return zangiNumbers.size() > 0 ? zangiNumbers : null;
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BlockContactViewHolder holder;
        if (convertView == null) {
            // Inflated against the parent without attaching, so the row gets the parent's layout
            // params.
            convertView = inflater.inflate(R.layout.block_contact_list_item, parent, false);
            holder = new BlockContactViewHolder();
            holder.contactName = (TextView) convertView.findViewById(R.id.blocked_contact_name);
            holder.contactNumber = (TextView) convertView.findViewById(R.id.blocked_contact_number);
            holder.numberType = (TextView) convertView.findViewById(R.id.number_type);
            convertView.setTag(holder);

        } else {
            holder = (BlockContactViewHolder) convertView.getTag();

        }
        // Every field is rebound on each call, so a recycled row shows none of its previous
        // entry's text.
        BlockContactItem blockContactItem = zangiNumbers.get(position);

        holder.contactName.setText(blockContactItem.getName());
        holder.contactNumber.setText(blockContactItem.getNumber());
        holder.numberType.setText(blockContactItem.getNumberType());

        return convertView;
    }

    /**
     * Caches the row's three text views; it is stored in the row's tag and read back on reuse.
     */
    private class BlockContactViewHolder {
        public TextView contactName;
        public TextView contactNumber;
        public TextView numberType;
    }
}
