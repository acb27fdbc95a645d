package com.zalrebex.zangi.core.media.audio;

/** Told when a headset is connected or disconnected. */
public interface AudioRouteObserver {
    /**
     * Called only on a change; the monitors skip repeats of the state they already hold.
     */
    void onHeadsetConnected();

    void onHeadsetDisconnected();
}
