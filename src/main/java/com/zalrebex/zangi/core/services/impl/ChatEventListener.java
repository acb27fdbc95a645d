package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * The UI listener ChatMessageService reports to: a message row changed (typing, progress, file
 * downloaded), a notification to show, whether a chat is muted, and a server request to sync.
 */
public interface ChatEventListener {
    /**
     * Despite the name, this reports any change to a message row, not just typing.
     */
    void onTypingChanged(String msgId);

    void onNotification(MsgNotification notification, ZangiMessage message);

    /**
     * Checked before a notification is shown.
     */
    boolean isMuted(String jid);

    void onSyncRequested();
}
