package com.zalrebex.zangi.interfaces;

import java.util.List;

/**
 * Selection state of the chat list: the adapter asks its owner which conversations (by jid) are
 * selected and hands long-clicks and clicks in selection mode back to it.
 */
public interface ConversationSelectionListener {
    /**
     * Selection is kept by jid, not by position, so it survives the list reordering.
     */
    List<String> getSelectedJids();

    /** Selects or unselects the conversation; returns whether it is selected afterwards. */
    boolean toggleSelection(String jid);

    boolean isSelected(String jid);

    /**
     * While true, clicks go to the selection rather than opening a chat.
     */
    boolean isSelectionActive();
}
