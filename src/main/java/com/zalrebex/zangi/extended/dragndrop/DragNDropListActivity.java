/*
 * Lets the user reorder sticker packs by dragging rows, then writes the new order back as pack
 * times. onCreate loads the packs into one list, shows them in a RecyclerView whose inline adapter
 * reads that list, and attaches an ItemTouchHelper driven by dragCallback. While a row is dragged,
 * onMove rearranges the list one step at a time. When the row is let go, clearView calls
 * saveOrder, which hands out the sorted times by position and stores only the packs whose time
 * changed.
 */
package com.zalrebex.zangi.extended.dragndrop;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.utils.MediaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's sticker packs in the emoji panel's order; a row dragged up or down moves its pack
 * there. The order is the packs' times (sort_id): on drop the packs' own times are handed out
 * again in the new order, so no pack gets a time it did not have.
 */
public class DragNDropListActivity extends AppCompatActivity {
    /**
     * The only list the adapter reads and onMove rearranges; row i always shows packs.get(i).
     */
    private final List<StickerPack> packs = new ArrayList<>();
    private RecyclerView list;

    /**
     * Rows can be dragged up and down only. The swipe flags are 0, so rows cannot be swiped away
     * and onSwiped has nothing to do.
     */
    final ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
            int fromPosition = from.getAdapterPosition();
            int toPosition = to.getAdapterPosition();
            // Removing and then inserting matches notifyItemMoved: a move from 1 to 3 turns
            // [A,B,C,D] into [A,C,D] and then [A,C,D,B]. This runs for each row the drag passes,
            // not once per drag.
            packs.add(toPosition, packs.remove(fromPosition));
            recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Saving here writes the store once, when the dragged row is let go, rather than at
            // every onMove step.
            saveOrder();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // saveOrder gives row 0 the smallest time. If this list does not already come ascending by
        // time, even a drop that moves nothing rewrites some packs.
        packs.addAll(Engine.getInstance().getServicesW().getAllStickers());
        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                int padding = MediaUtils.dpToPx(16);
                row.setPadding(padding, padding, padding, padding);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                StickerPack pack = packs.get(position);
                ((TextView) holder.itemView).setText(pack.getTitle() != null ? pack.getTitle() : pack.getName());
            }

            @Override
            public int getItemCount() {
                return packs.size();
            }
        });
        new ItemTouchHelper(dragCallback).attachToRecyclerView(list);
        setContentView(list);
    }

    private void saveOrder() {
        List<Long> times = new ArrayList<>();
        for (StickerPack pack : packs) {
            // A pack with no time counts as 0 and so sorts first.
            times.add(pack.getTimestamp() == null ? 0L : pack.getTimestamp());
        }
        Collections.sort(times);
        // Row i takes the i-th smallest time. Example: A=10, B=20 and C=30, with C dragged to the
        // top, give [C,A,B]; C then gets 10, A gets 20 and B gets 30.
        for (int i = 0; i < packs.size(); i++) {
            StickerPack pack = packs.get(i);
            // A pack whose time was null never matches here, so it is written with 0.
            if (!times.get(i).equals(pack.getTimestamp())) {
                pack.setTimestamp(times.get(i));
                Engine.getInstance().getServicesW().updateStickerTime(pack.getId(), times.get(i));
            }
        }
    }
}
