package com.zalrebex.zangi.core.enums;

/** Which shared items of a chat are listed: all, media, files, or links. */
public enum MediaFilter {
    /**
     * ALL lists media, files and links together.
     */
    ALL,
    MEDIA,
    FILE,
    LINK
}
