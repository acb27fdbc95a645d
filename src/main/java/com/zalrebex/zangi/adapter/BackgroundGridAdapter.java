/*
 * Shows BackgroundItem entries in a RecyclerView grid. setItems sorts the incoming list, copies it
 * into the adapter's own list and redraws every row. bindItem loads each item's image through a
 * BackgroundImageLoader and shows the select icon only on the row whose id equals selectedId. A
 * tap is passed on as an adapter position to the registered ItemClickListener. setSelectedId has
 * to be called before any row binds, because bindItem calls equals on selectedId.
 */
package com.zalrebex.zangi.adapter;

import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.items.BackgroundItem;
import com.zalrebex.zangi.screens.utils.BackgroundImageLoader;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.Collections;

public class BackgroundGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final BackgroundImageLoader imageLoader;
    /**
     * Compared with each item's id in bindItem; changing it redraws all rows so the icon moves.
     */
    private String selectedId;

    public interface ItemClickListener {
        void onPositionClicked(int position);
    }

    /**
     * Owned by the adapter and replaced whole by setItems; positions given to the listener index
     * into this list.
     */
    private final ArrayList<BackgroundItem> items = new ArrayList<>();

    private ItemClickListener listener;
    private String searchText;

    public BackgroundGridAdapter() {
        imageLoader = new BackgroundImageLoader(MainApplication.Companion.getMainContext());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_background_grid, parent, false);
        return new ItemViewHolder(itemView);
    }

    public void bindItem(ItemViewHolder holder, int position) {
        BackgroundItem item = items.get(position);
        imageLoader.loadImage(item.getImagePath(), holder.image, R.drawable.deletet_file);
        // Setting GONE on the other rows also clears an icon left visible on a recycled holder
        // that last showed the selected item.
        if (selectedId.equals(item.getId())) {
           holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<BackgroundItem> items) {
        this.items.clear();
        // The caller's list is sorted in place before it is copied, so the caller also sees the
        // new order.
        Collections.sort(items, BackgroundItem::compare);
        this.items.addAll(items);
        // The whole list was replaced, so a full refresh is used instead of per-item
        // notifications.
        notifyDataSetChanged();
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    public void setSearchText(String text) {
        // Null or empty input is stored as an empty string, so after the first call the field is
        // never null.
        searchText = TextUtils.isEmpty(text) ? "" : text;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView selectIcon;

        public ItemViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.item_image);
            selectIcon = v.findViewById(R.id.item_image_select);
            v.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // A position of -1 means the holder is not bound to an item right now, for example
            // during removal; such taps are dropped. A listener must be set before the first tap
            // that reaches this line.
            if (getAdapterPosition() != -1) {
                listener.onPositionClicked(getAdapterPosition());
            }
        }
    }
}
