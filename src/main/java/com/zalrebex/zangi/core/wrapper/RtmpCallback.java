package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.RtmpEvent;

/** Receives the engine's signalling events (registration, connection, calls). */
public interface RtmpCallback {
    /**
     * The returned int goes back to the native caller.
     */
    int onRtmpEvent(RtmpEvent event);
}
