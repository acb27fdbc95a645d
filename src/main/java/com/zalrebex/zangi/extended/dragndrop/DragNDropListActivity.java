package com.zalrebex.zangi.extended.dragndrop;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.utils.MediaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The emoji panel's sticker settings: the downloaded packs in panel order; a pack is dragged to
 * another place, and its box shows or hides its tab. On leaving, the panel reloads its tabs.
 */
public class DragNDropListActivity extends AppCompatActivity {
    private final List<StickerPack> packs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StickerService stickers = Engine.getInstance().getServicesW();
        for (StickerPack pack : stickers.getAllStickers()) {
            if (pack.isDownloaded()) {
                packs.add(pack);
            }
        }
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckBox row = new CheckBox(DragNDropListActivity.this);
                row.setPadding(MediaUtils.dpToPx(16), MediaUtils.dpToPx(12), MediaUtils.dpToPx(16), MediaUtils.dpToPx(12));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                StickerPack pack = packs.get(position);
                CheckBox row = (CheckBox) holder.itemView;
                row.setOnCheckedChangeListener(null);
                row.setText(pack.getTitle());
                row.setChecked(pack.isPinned());
                row.setOnCheckedChangeListener((box, checked) -> {
                    pack.setPinned(checked);
                    stickers.updateStickerFlag(pack.getId(), checked);
                });
            }

            @Override
            public int getItemCount() {
                return packs.size();
            }
        });
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                Collections.swap(packs, from.getAdapterPosition(), to.getAdapterPosition());
                view.getAdapter().notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }
        }).attachToRecyclerView(list);
        setContentView(list);
    }

    /** The packs keep the order they were left in (their sort time), and the panel is told to reload. */
    @Override
    protected void onPause() {
        super.onPause();
        StickerService stickers = Engine.getInstance().getServicesW();
        for (int i = 0; i < packs.size(); i++) {
            stickers.updateStickerTime(packs.get(i).getId(), i);
        }
        sendBroadcast(new Intent(AppConstants.stickerFeaturedBucketCompleteAction));
    }
}
