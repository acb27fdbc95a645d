package com.zalrebex.zangi.core.eventbus;

/**
 * Told when a file the bus was asked for has arrived: its local path and the tag given with the
 * request.
 */
public interface EventBusSubscriber {
    /**
     * DefaultEventBus calls this on its worker thread.
     */
    void onTransferComplete(String filePath, Object arg);
}
