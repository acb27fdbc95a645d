/*
 * Holds a lookup table that turns a ChatFragment.BackgroundType ordinal into a fixed case number
 * (NO_BG 1, DEF_BG 2, CUSTOM_BG 3), filled once by the static block.
 */
package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.screens.sms.ChatFragment;

public final class ConversationBgSwitchMap {

    // Maps each background type ordinal to its switch case index
    public static final int[] $SwitchMap$com$beint$zangi$screens$ConversationScreen$BackgroundType = new int[ChatFragment.BackgroundType.values().length];

    static {
        // The array is sized from values(), so any other background type keeps the default 0 and
        // matches none of these case numbers.
        $SwitchMap$com$beint$zangi$screens$ConversationScreen$BackgroundType[ChatFragment.BackgroundType.NO_BG.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$screens$ConversationScreen$BackgroundType[ChatFragment.BackgroundType.DEF_BG.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$screens$ConversationScreen$BackgroundType[ChatFragment.BackgroundType.CUSTOM_BG.ordinal()] = 3;
    }
}
