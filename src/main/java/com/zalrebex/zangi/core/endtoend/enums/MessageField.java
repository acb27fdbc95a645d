package com.zalrebex.zangi.core.endtoend.enums;

/** The parts of a message that are encrypted, in the order they are processed. */
public enum MessageField {
    /**
     * TreeMaps keyed by this enum sort by declaration order, so the letters match the order fields
     * are sealed.
     */
    A_MSG_TEXT,
    B_MSG_THUMB,
    C_MSG_INFO,
    D_FILE_MSG_REMOTE_PATH,
    E_FILE
}
