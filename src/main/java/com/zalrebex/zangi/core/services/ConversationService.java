package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.sms.Conversation;

/**
 * Mute state per conversation. Lookups are available by jid string or by Conversation.
 */
public interface ConversationService extends BaseService {

    /**
     * Check is this conversation muted
     *
     * @return true if muted
     */
    boolean isMuted(Conversation conversation);

    /**
     * Unmute the conversation
     */
    void unmute(Conversation conversation);

    /**
     * Update the conversation mute
     */
    boolean mute(Conversation key, MuteItem.MuteType targetType);

    /**
     * Reload mutes cache and watch the timed mutes run out (while a chat list shows)
     */
    void start();

    void stop();

    /**
     * The String and Conversation overloads are two ways to look up the same mute entry.
     */
    MuteItem getMuteItem(String key);

    MuteItem getMuteItem(Conversation key);

    MuteItem.MuteType getMuteState(String jid);

    MuteItem.MuteType getMuteStatus(Conversation key);
}
