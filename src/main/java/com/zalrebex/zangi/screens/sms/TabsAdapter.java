/*
 * Keeps the ordered list of tabs for the emoji panel's strip and draws each one as a fixed-size
 * icon. Callers add tabs one at a time through addTab, or replace the pack and settings tabs as a
 * group through setItems, which keeps the remaining tabs in front. selectTab moves the highlight
 * by index and reports the change to listener. Every icon shares the one click listener passed in,
 * and each holder records the type of the tab it last showed, which getType returns.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.screens.sms.emoji.item.EmojiItem;
import com.zalrebex.zangi.screens.sms.emoji.tabs.EmojiTabItem;
import com.zalrebex.zangi.screens.sms.emoji.tabs.EmojiTabType;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The emoji panel's tab strip. With the sticker market on, its first tab opens the market; the
 * fixed tabs (emoji, GIF, recent) follow, then one tab per sticker pack and the settings tab.
 * A tap goes to the click listener; a change of the selected tab to listener.
 */
public class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.TabViewHolder> {

    /**
     * Receives the new index whenever selectTab changes the selection, even when that index lies
     * outside the list.
     */
    public interface TabSelectionListener {
        void onTabChanged(int position);
    }

    /**
     * Optional; selectTab checks it for null before calling it.
     */
    public TabSelectionListener listener;
    private final Context context;
    private final View.OnClickListener clickListener;
    /**
     * Tabs in display order; adapter positions index this list directly.
     */
    private final List<EmojiItem> tabs = new ArrayList<>();
    /**
     * Index of the highlighted tab; -1 until the first selectTab, so no row is highlighted.
     */
    private int selected = -1;

    public TabsAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        // When AppConstants.isGroupChatEnabled is set, the MARKET tab goes in here before any
        // other tab, so it sits at position 0 and clearTabs never removes it.
        if (AppConstants.isGroupChatEnabled) {
            tabs.add(new EmojiTabItem(EmojiTabType.MARKET));
        }
    }

    public class TabViewHolder extends RecyclerView.ViewHolder {
        /**
         * Written in onBindViewHolder, so it always matches the tab this view currently shows.
         */
        private EmojiTabType type;

        TabViewHolder(View itemView) {
            super(itemView);
        }

        public EmojiTabType getType() {
            return type;
        }

        public void setBackgroundRes(int resId) {
            itemView.setBackgroundResource(resId);
        }
    }

    public void addTab(EmojiItem item) {
        tabs.add(item);
        // Only the appended last row is announced, so existing rows are not redrawn.
        notifyItemInserted(tabs.size() - 1);
    }

    /** The pack tabs after the fixed ones become these. */
    public void setItems(List<EmojiItem> items) {
        // Clearing first stops repeated calls from stacking packs. For example, market, emoji,
        // GIF, recent, two packs and settings become, after setItems of three items, the four kept
        // tabs followed by the three new ones.
        clearTabs();
        tabs.addAll(items);
        notifyDataSetChanged();
    }

    /** Drops the pack and settings tabs; the market and page tabs stay. */
    public void clearTabs() {
        // An explicit iterator allows removal while walking the list; removing inside a for-each
        // loop would throw ConcurrentModificationException.
        Iterator<EmojiItem> iterator = tabs.iterator();
        while (iterator.hasNext()) {
            EmojiTabType type = iterator.next().getType();
            if (type == EmojiTabType.BUCKET || type == EmojiTabType.SETTINGS) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    public void selectTab(int position) {
        // Re-selecting the current tab redraws nothing and does not call listener.
        if (position == selected) {
            return;
        }
        int old = selected;
        selected = position;
        // The old index may be -1 or past a list that has since shrunk, so only valid rows are
        // redrawn. With four tabs, selected 2 and selectTab(5), only row 2 is redrawn, yet
        // listener still receives 5.
        if (old >= 0 && old < tabs.size()) {
            notifyItemChanged(old);
        }
        if (position >= 0 && position < tabs.size()) {
            notifyItemChanged(position);
        }
        if (listener != null) {
            listener.onTabChanged(position);
        }
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Every tab is a 51 by 40 dp cell, converted to pixels.
        icon.setLayoutParams(new RecyclerView.LayoutParams(MediaUtils.dpToPx(51), MediaUtils.dpToPx(40)));
        // One shared listener for every icon; it receives the tapped ImageView.
        icon.setOnClickListener(clickListener);
        return new TabViewHolder(icon);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        EmojiItem item = tabs.get(position);
        ImageView icon = (ImageView) holder.itemView;
        holder.type = item.getType();
        switch (item.getType()) {
            case EMOJI:
                icon.setImageResource(R.drawable.ic_stickerpanel_emoji);
                break;
            case GIF:
                icon.setImageResource(R.drawable.ic_gif_icon);
                break;
            case RECENT:
                icon.setImageResource(R.drawable.tab_recent);
                break;
            case MARKET:
                icon.setImageResource(R.drawable.ic_plus_action);
                break;
            case SETTINGS:
                icon.setImageResource(R.drawable.ic_more);
                break;
            case BUCKET:
                EmojiTabItem pack = (EmojiTabItem) item;
                // A pack's icon is read from disk: the stickers folder, the pack id, the
                // screen-density folder, then icon.png.
                icon.setImageURI(android.net.Uri.fromFile(new java.io.File(ChatDataService.stickersDir + pack.getStickerPack().getId()
                        + MediaFileUtils.getDensityFolder(context) + "/icon.png")));
                break;
        }
        // A pack that is selected but not pinned keeps its page and its place, but shows no tab.
        boolean visible = !(item instanceof EmojiTabItem) || ((EmojiTabItem) item).isVisible();
        icon.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Both the selected state and the background follow the selected index, so the old row
        // that selectTab redraws loses its highlight.
        icon.setSelected(position == selected);
        holder.setBackgroundRes(position == selected ? R.drawable.conversation_tab_selected_background
                : R.drawable.conversation_tab_unselected_background);
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }
}
