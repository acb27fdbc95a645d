package com.zalrebex.zangi.screens.sms.gallery.interfaces;

import com.zalrebex.zangi.core.util.MediaItem;

import java.util.List;

/** Where the gallery's photos and videos come from. */
public interface GalleryDataSource {
    /**
     * Every photo and video the gallery lists.
     */
    List<MediaItem> getItems();
}
