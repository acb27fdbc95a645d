package com.zalrebex.zangi.enums;

/**
 * What a notification opens; its ordinal travels in the zangiAction extra of the intent.
 */
public enum NotificationAction {
    /**
     * The ordinal is the value sent, so new actions go after the last one, never between.
     */
    ACTION_SHOW_MISSED_CALL,
    ACTION_SHOW_CONTSHARE_SCREEN
}
