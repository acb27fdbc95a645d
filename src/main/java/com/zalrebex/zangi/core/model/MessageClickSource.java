package com.zalrebex.zangi.core.model;

/** Where a tap that opens a contact card came from. */
public enum MessageClickSource {
    /**
     * A tap on a message bubble.
     */
    BUBLE_CLICK
}
