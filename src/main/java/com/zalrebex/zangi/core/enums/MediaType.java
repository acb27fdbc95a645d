package com.zalrebex.zangi.core.enums;

import com.zalrebex.zangi.core.util.MediaItem;

/**
 * Kind of a listed item. The value is the view type the conversation search list uses; the title
 * constants are list rows themselves, so the enum is a MediaItem of its own type.
 */
public enum MediaType implements MediaItem {
    TITLE_CHAT_CONTACTS(0),
    CHAT_CONTACTS(1),
    TITLE_OTHER_CONTACTS(2),
    /**
     * No constant has 3 or 7, so values are not ordinals. Look up by value, never by ordinal.
     */
    ZANGI_CONTACT(4),
    TITLE_MESSAGES(5),
    ZANGI_MESSAGE(6),
    ZANGI_NUMBER(8),
    PHOTO_ENTRY(9),
    VIDEO_ENTRY(10),
    ALBUM_ENTRY(11);

    private final int value;

    MediaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Title rows are their own type.
     */
    @Override
    public MediaType getType() {
        return this;
    }
}
