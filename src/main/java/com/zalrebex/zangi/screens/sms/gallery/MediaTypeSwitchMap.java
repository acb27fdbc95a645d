/*
 * Maps GalleryEntryType ordinals to case numbers when the class loads: PHOTO_ENTRY to 1,
 * VIDEO_ENTRY to 2, and any other constant to 0.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import com.zalrebex.zangi.core.enums.GalleryEntryType;

public final class MediaTypeSwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType = new int[GalleryEntryType.values().length];

    static {
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType[GalleryEntryType.PHOTO_ENTRY.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType[GalleryEntryType.VIDEO_ENTRY.ordinal()] = 2;
    }
}
