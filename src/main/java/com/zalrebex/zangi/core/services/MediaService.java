/*
 * Declares call-audio control. It has state queries for ringing, Bluetooth SCO, headset and
 * speaker routing and an in-progress GSM call, setters that take int sound values, and routing
 * steps for incoming, outgoing and terminated calls. It also has start and stop for the ringtone,
 * busy tone and end-call loop, switches to a given route, and getters for its
 * AudioRouteController, BluetoothMonitor and WiredHeadsetMonitor.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.media.audio.AudioRouteController;
import com.zalrebex.zangi.core.media.audio.BluetoothMonitor;
import com.zalrebex.zangi.core.media.audio.WiredHeadsetMonitor;
import com.zalrebex.zangi.core.services.impl.AudioRouting;

/**
 * Call audio (CallAudioRouter): routing between earpiece, headset, speaker and Bluetooth, and call tones.
 */
public interface MediaService extends BaseService {
    boolean isRinging();
    boolean isBluetoothSco();
    boolean isHeadsetRouted();

    AudioRouting getRoutingState();

    boolean isSpeakerRouted();
    boolean isInGsmCall();

    void setRingtoneUri(int value);
    void setInGsmCall(boolean value);
    void setEndCallSound(int value);
    void setEndCallLoopSound(int vale);

    void routIncoming();
    void routOutgoing();
    void routTerminated();

    void startRingtone();

    void stopRingtone();
    void startBusyTone();

    void stopBusyTone();

    boolean isRouting();

    void playEndCallSound();
    void startEndCallLoop();
    void stopEndCallLoop();
    void setSpeakerphoneOn();
    void setHeadsetOn();
    void setBluetoothOn();
    void activate();
    void deactivate();
    /**
     * Returns a boxed Boolean, unlike the other queries here, so unboxing a null result throws
     * NullPointerException.
     */
    Boolean tryBluetoothRoute();

    AudioRouteController getRouter();
    BluetoothMonitor getBluetoothHelper();
    WiredHeadsetMonitor getSpeakerHelper();
}
