package com.zalrebex.zangi.screens.sms.emoji.bucket;

import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.screens.sms.emoji.item.EmojiItem;
import com.zalrebex.zangi.screens.sms.emoji.tabs.EmojiTabType;

/** A tab whose page is a downloaded sticker pack. */
public class EmojiBucket extends EmojiItem {
    private final StickerPack stickerPack;

    public EmojiBucket(EmojiTabType type, StickerPack stickerPack) {
        super(type);
        this.stickerPack = stickerPack;
    }

    public StickerPack getStickerPack() {
        return stickerPack;
    }
}
