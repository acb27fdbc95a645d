package com.zalrebex.zangi.core.enums;

/** What a message search matches and orders by: the text, the sender, or the date. */
public enum ListSortType {
    MESSAGE,
    CONTACTS,
    DATE
}
