package com.zalrebex.zangi.listeners;

import com.zalrebex.zangi.core.util.MediaItem;

import java.util.List;

/** A page of picked media, as the screen holding it drives it. */
public interface ContentScreenListener {
    void refreshContent();

    void clearSelectedItems();

    List<MediaItem> getSelectedEntries();

    /**
     * This is the number of entries getSelectedEntries would list.
     */
    int getSelectedEntryCount();
}
