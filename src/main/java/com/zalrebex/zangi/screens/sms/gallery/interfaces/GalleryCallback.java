package com.zalrebex.zangi.screens.sms.gallery.interfaces;

import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.util.List;

/** The gallery screen as its pages see it: its title, its selection bar, and the videos picked so far. */
public interface GalleryCallback {
    /**
     * A string resource id.
     */
    void setActionBarTitle(int titleResId);

    void setBottomSelectionViewVisibility(boolean visible);

    /**
     * The videos picked so far, as the gallery screen holds them.
     */
    List<VideoEntry> getSelectedVideos();
}
