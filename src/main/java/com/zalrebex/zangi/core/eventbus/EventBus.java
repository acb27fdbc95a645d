package com.zalrebex.zangi.core.eventbus;

/**
 * Fetches remote files (GIFs) in the background and tells the registered subscribers when each
 * one is stored.
 */
public interface EventBus {
    void register(EventBusSubscriber subscriber);

    /**
     * Returns at once; subscribers hear of the file later.
     */
    void download(String remotePath, Object tag);
}
