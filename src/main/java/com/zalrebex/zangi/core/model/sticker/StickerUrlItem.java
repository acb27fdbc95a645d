package com.zalrebex.zangi.core.model.sticker;

/** A sticker download address (StickerService.getStickerUrls). No caller reads a member of it yet. */
public class StickerUrlItem {
}
