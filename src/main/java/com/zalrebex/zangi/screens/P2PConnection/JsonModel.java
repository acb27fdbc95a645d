package com.zalrebex.zangi.screens.P2PConnection;

import java.util.List;

/** The first thing a sending phone transfers: its conversations, its text messages and the count of all. */
public class JsonModel {

    public List<ConversationP2P> conversations;
    public List<ZangiMessageP2P> messages;
    /**
     * Counts every message, media ones too, so it can be larger than messages.size().
     */
    public int messageCount;

    public List<ConversationP2P> getConversations() {
        return conversations;
    }

    public List<ZangiMessageP2P> getMessages() {
        return messages;
    }

    public int getMessageCount() {
        return messageCount;
    }
}
