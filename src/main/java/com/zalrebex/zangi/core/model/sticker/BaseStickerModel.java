package com.zalrebex.zangi.core.model.sticker;

import java.io.Serializable;

/** Common part of sticker models: the title shown for it. */
public abstract class BaseStickerModel implements Serializable {
    /**
     * Serializable, so every field a subclass adds must be serializable too, or transient.
     */
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
