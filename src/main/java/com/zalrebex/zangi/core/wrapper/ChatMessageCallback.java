package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

/** Receives the engine's chat events (messages, delivery and seen reports, typing, status). */
public interface ChatMessageCallback {
    /**
     * Every kind of chat event arrives through this one method.
     */
    void onMessageEvent(MessageEvent event);
}
