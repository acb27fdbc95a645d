package com.zalrebex.zangi.core.model.sticker;

import java.io.Serializable;

/** One image of a sticker pack: its file path and the index of the variant (box) it belongs to. */
public class StickerImage implements Serializable {
    private String path;
    /**
     * An unset index is 0, the same as the first variant.
     */
    private int index;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
