package com.zalrebex.zangi.core.media.audio;

/** Told by the BluetoothMonitor when a Bluetooth headset comes or goes and when its SCO audio link opens or closes. */
public interface AudioDeviceListener extends AudioRouteObserver {
    void onScoAudioConnected();

    void onScoAudioDisconnected();
}
