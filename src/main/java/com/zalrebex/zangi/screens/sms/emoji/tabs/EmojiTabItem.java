package com.zalrebex.zangi.screens.sms.emoji.tabs;

import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.screens.sms.emoji.bucket.EmojiBucket;

/**
 * A tab as the panel adds it: a fixed page or screen, or a sticker pack (BUCKET) that is shown in
 * the tab strip only when visible.
 */
public class EmojiTabItem extends EmojiBucket {
    private final boolean visible;

    public EmojiTabItem(EmojiTabType type) {
        this(type, null, true);
    }

    public EmojiTabItem(EmojiTabType type, StickerPack stickerPack, boolean visible) {
        super(type, stickerPack);
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
