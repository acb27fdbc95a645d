/*
 * Holds int lookup tables that turn enum ordinals into small case numbers, filled once when the
 * class is loaded. Each array has one slot per enum constant, and any constant not assigned keeps
 * the default 0. One table is sized and filled from ConversationGalleryAdapter.AddResult and maps
 * its four listed results to 1 through 4. The four GalleryEntryType tables differ only in order:
 * the first maps PHOTO_ENTRY to 1 and VIDEO_ENTRY to 2, and the other three map VIDEO_ENTRY to 1
 * and PHOTO_ENTRY to 2.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import com.zalrebex.zangi.core.enums.GalleryEntryType;

public final class GallerySwitchMaps {
    /**
     * Despite its name, this table is sized by and indexed with AddResult ordinals.
     */
    public static final int[] $SwitchMap$com$beint$zangi$screens$sms$gallery$ConversationGalleryAdapter$SelectionResult = new int[ConversationGalleryAdapter.AddResult.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType;
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$;
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$$;
    public static final int[] $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$$$;

    static {
        // Example: a lookup at MAX_COUNT_LIMIT's ordinal gives 4, and any AddResult constant not
        // listed here gives 0.
        $SwitchMap$com$beint$zangi$screens$sms$gallery$ConversationGalleryAdapter$SelectionResult[ConversationGalleryAdapter.AddResult.ADDED_SUCCESSFUL.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$screens$sms$gallery$ConversationGalleryAdapter$SelectionResult[ConversationGalleryAdapter.AddResult.VIDEO_WITH_PHOTO_LIMIT.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$screens$sms$gallery$ConversationGalleryAdapter$SelectionResult[ConversationGalleryAdapter.AddResult.VIDEO_WITH_VIDEO_LIMIT.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$screens$sms$gallery$ConversationGalleryAdapter$SelectionResult[ConversationGalleryAdapter.AddResult.MAX_COUNT_LIMIT.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType = new int[GalleryEntryType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType[GalleryEntryType.PHOTO_ENTRY.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType[GalleryEntryType.VIDEO_ENTRY.ordinal()] = 2;
        // This table and the next two use the reverse order of the first GalleryEntryType table.
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$ = new int[GalleryEntryType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$[GalleryEntryType.VIDEO_ENTRY.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$[GalleryEntryType.PHOTO_ENTRY.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$$ = new int[GalleryEntryType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$$[GalleryEntryType.VIDEO_ENTRY.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$$[GalleryEntryType.PHOTO_ENTRY.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$$$ = new int[GalleryEntryType.values().length];
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$$$[GalleryEntryType.VIDEO_ENTRY.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$enums$GalleryEntryType$$$[GalleryEntryType.PHOTO_ENTRY.ordinal()] = 2;
    }
}
