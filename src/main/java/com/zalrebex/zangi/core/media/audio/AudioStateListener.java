package com.zalrebex.zangi.core.media.audio;

/**
 * Told by the call audio router when the call audio moves to the speaker, the headset (or earpiece) or
 * Bluetooth. Each listener takes the events it needs.
 */
public interface AudioStateListener {
    /**
     * All of these are empty defaults, so an implementer overrides just the events it handles, and
     * the rest are dropped.
     */
    default void routeAudioToHeadset() {}

    default void routeAudioToSpeaker() {}

    default void onSpeakerSelected() {}

    default void onSpeakerEnabled() {}

    default void onSpeakerDisabled() {}

    default void onBluetoothSelected() {}

    default void onAudioRouteReset() {}

    default void onAudioRouteIdle() {}

    default void onAudioRouteNone() {}

    default void onAudioRouteMuted() {}

    default void onAudioRouteUnmuted() {}
}
