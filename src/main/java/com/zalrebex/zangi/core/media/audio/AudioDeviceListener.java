package com.zalrebex.zangi.core.media.audio;

/**
 * Told about the Bluetooth headset: by the BluetoothMonitor when it comes or goes and when its SCO audio
 * link opens or closes, and by the call audio router when call audio went to it. Each listener takes the
 * events it needs.
 */
public interface AudioDeviceListener extends AudioRouteObserver {
    /**
     * SCO is the Bluetooth voice link; these two follow its audio state, not the device
     * connection.
     */
    default void onScoAudioConnected() {}

    default void onScoAudioDisconnected() {}

    default void onAudioRoutedToBluetooth() {}

    default void onBluetoothConnected() {}

    default void onBluetoothLost() {}
}
