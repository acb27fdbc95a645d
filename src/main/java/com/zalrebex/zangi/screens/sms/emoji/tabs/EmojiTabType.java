package com.zalrebex.zangi.screens.sms.emoji.tabs;

/** What a tab of the emoji panel opens: a page (emoji, recent stickers, GIFs, a sticker pack) or another screen. */
public enum EmojiTabType {
    EMOJI, RECENT, GIF, BUCKET, SETTINGS, MARKET
}
