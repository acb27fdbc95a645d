package com.zalrebex.zangi.core.media.audio;

/** Watches the Bluetooth headset and its SCO audio link. */
public interface BluetoothMonitor {
    void addListener(AudioDeviceListener listener);

    void removeListener(AudioDeviceListener listener);

    /**
     * Pair each start with a stop; in BluetoothMonitorImpl, repeated calls of either are ignored.
     */
    void start();

    void stop();

    boolean isConnected();
}
