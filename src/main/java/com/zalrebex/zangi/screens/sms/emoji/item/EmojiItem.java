package com.zalrebex.zangi.screens.sms.emoji.item;

import com.zalrebex.zangi.screens.sms.emoji.tabs.EmojiTabType;

/** One tab of the emoji panel and the page it shows. */
public class EmojiItem {
    private final EmojiTabType type;

    public EmojiItem(EmojiTabType type) {
        this.type = type;
    }

    public EmojiTabType getType() {
        return type;
    }
}
