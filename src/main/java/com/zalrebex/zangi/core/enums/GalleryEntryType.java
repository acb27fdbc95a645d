package com.zalrebex.zangi.core.enums;

/** Kind of a gallery entry. */
public enum GalleryEntryType {
    /**
     * Matches MediaType's PHOTO_ENTRY and VIDEO_ENTRY by name only, not by value.
     */
    PHOTO_ENTRY,
    VIDEO_ENTRY
}
