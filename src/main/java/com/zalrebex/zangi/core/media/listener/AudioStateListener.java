package com.zalrebex.zangi.core.media.listener;

/** Told by the call audio router when the route moves to the headset or the speaker. */
public interface AudioStateListener {
    void routeAudioToHeadset();

    void routeAudioToSpeaker();
}
