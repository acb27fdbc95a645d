package com.zalrebex.zangi.core.model.sms.links.enums;

/** Whether a link's preview (title, description, image) still has to be fetched; stored by index. */
public enum MessageLinkStatus {
    NEED_TO_GET_INFO(0),
    WEB_INFO_IS_READY(1);

    /**
     * The stored value is this index, not the ordinal. Keep the numbers when adding or reordering
     * constants.
     */
    private final int index;

    MessageLinkStatus(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
