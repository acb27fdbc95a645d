/*
 * Supplies the pages of an emoji and sticker pager, one Fragment per EmojiItem chosen by its type:
 * emoji grid, recent stickers, GIF search or a sticker pack. Every page's selection callback is
 * forwarded to the public EmojiListener. The listener is checked for null at call time, so it may
 * be set or changed after pages exist. A weak reference to the last created GIF page lets
 * pauseGifs and resumeGifs reach it without keeping it alive. getItemPosition returns
 * POSITION_NONE, so each notifyDataSetChanged rebuilds all pages.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.text.SpannableStringBuilder;

import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.screens.gifs.GiphyFragment;
import com.zalrebex.zangi.screens.sms.SmileGridScreen;
import com.zalrebex.zangi.screens.sms.emoji.bucket.EmojiBucket;
import com.zalrebex.zangi.screens.sms.emoji.item.EmojiItem;
import com.zalrebex.zangi.screens.stikers.RecentStickersFragment;
import com.zalrebex.zangi.screens.stikers.StickerPreviewFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EmojiPagerAdapter extends FragmentStatePagerAdapter implements SmileGridScreen.OnSmileSelectedListener {
    private final Context context;
    /**
     * May stay null; every forwarding callback checks it before calling.
     */
    public EmojiListener listener;

    private List<EmojiItem> items = new ArrayList<>();

    /**
     * Replaced each time a GIF page is created; being weak, it does not keep a destroyed fragment
     * in memory.
     */
    WeakReference<GiphyFragment> gifFragmentRef;

    public Context getContext2() {
        return context;
    }

    @Override
    public void onSmileReady(SpannableStringBuilder spannableStringBuilder) {
        if (listener != null) {
            listener.onTextReady(spannableStringBuilder);
        }
    }

    public interface EmojiListener {
        void onTextReady(SpannableStringBuilder builder);

        void onStickerSelected(String path);

        void onGifSelected(GiphyResult gif);
    }

    public EmojiPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }


    /**
     * Only this method notifies the pager; setItems and addItems leave that to the caller.
     */
    public void addItem(EmojiItem b) {
        items.add(b);
        notifyDataSetChanged();
    }

    public void setItems(List<EmojiItem> items) {
        // Copies the given list, so later changes to the caller's list do not affect the pages.
        this.items = new ArrayList(items);
    }


    public void addItems(List<EmojiItem> items) {
        this.items.addAll(items);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<EmojiItem> getItems() {
        return items;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A null item yields a null fragment.
        EmojiItem item = items.get(position);
        if (item != null) {
            switch (item.getType()) {
                case EMOJI:
                    SmileGridScreen smileGrid = (SmileGridScreen) Fragment.instantiate(getContext2(), SmileGridScreen.class.getName());
                    smileGrid.listener = this;
                    return smileGrid;
                case RECENT:
                    RecentStickersFragment sticker = (RecentStickersFragment) Fragment.instantiate(getContext2(), RecentStickersFragment.class.getName());
                    sticker.stickerSelectListener = new RecentStickersFragment.OnStickerSelectedListener() {
                        @Override
                        public void onStickerSelected(String path) {
                            if (listener != null) {
                                listener.onStickerSelected(path);
                            }
                        }
                    };
                    return sticker;
                case GIF:
                    GiphyFragment gifFragment = (GiphyFragment) Fragment.instantiate(getContext2(), GiphyFragment.class.getName());
                    // Only the most recent GIF page is remembered.
                    gifFragmentRef = new WeakReference(gifFragment);
                    gifFragment.setGifSelectedListener(new GiphyFragment.OnGifSelectedListener() {
                        @Override
                        public void onGifSelected(GiphyResult gifAdapterItem) {
                            if (listener != null) {
                                listener.onGifSelected(gifAdapterItem);
                            }
                        }
                    });
                    return gifFragment;
                case BUCKET:
                    // BUCKET items must be EmojiBucket instances. The pack id is unboxed and
                    // narrowed to int, so it must be non-null, and values beyond the int range
                    // wrap.
                    StickerPack pack = ((EmojiBucket) item).getStickerPack();
                    StickerPreviewFragment stickerFragment = (StickerPreviewFragment) StickerPreviewFragment.newInstance((int) (long) pack.getId(), pack);
                    stickerFragment.listener = new StickerPreviewFragment.StickerSelectionListener() {
                        @Override
                        public void onStickerSelected(String path) {
                            if (listener != null) {
                                listener.onStickerSelected(path);
                            }
                        }
                    };
                    return stickerFragment;
            }
        }
        return null;
    }

    public void pauseGifs() {
        // The reference is empty until a GIF page has been created, and again after the fragment
        // is collected; both cases do nothing.
        if (gifFragmentRef != null && gifFragmentRef.get() != null) {
            gifFragmentRef.get().pauseAnimations();
        }
    }

    public void resumeGifs() {
        if (gifFragmentRef != null && gifFragmentRef.get() != null) {
            gifFragmentRef.get().resumeAnimations();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as gone, so the pager asks getItem again for each position
        // after a data change.
        return POSITION_NONE;
    }

}
