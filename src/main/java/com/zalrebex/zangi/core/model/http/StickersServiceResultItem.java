/*
 * Wraps the sticker pack list of a reply, skipping any unknown fields.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** The server's list of sticker packs. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StickersServiceResultItem {
    /**
     * Stays null when the reply has no stickers field; no empty list is created in its place.
     */
    private List<StickerListItem> stickers;

    public List<StickerListItem> getStickers() {
        return stickers;
    }

    public void setStickers(List<StickerListItem> stickers) {
        this.stickers = stickers;
    }
}
