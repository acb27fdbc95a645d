package com.zalrebex.zangi.core.media.listener;

/** Told by the call audio router when a headset comes or goes and when Bluetooth audio opens. */
public interface AudioDeviceListener {
    void onHeadsetConnected2();

    void onHeadsetDisconnected2();

    void onAudioRoutedToBluetooth();
}
