package com.zalrebex.zangi.interfaces;

/** A page of picked items, as its screen drives it: drop the picks, or load the items again. */
public interface SelectionCallback {
    /**
     * Drops the picks without loading the items again.
     */
    void onSelectionCleared();

    void onReload();
}
