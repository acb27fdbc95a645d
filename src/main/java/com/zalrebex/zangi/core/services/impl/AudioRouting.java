/*
 * Maps route flags to one routing value, checking Bluetooth SCO, then speaker, then headset; each
 * constant carries a fixed int exposed by getValue().
 */
package com.zalrebex.zangi.core.services.impl;

public enum AudioRouting {
    ROUTING_UNKNOWN(-1),
    ROUTING_BLUETOOTH(1),
    ROUTING_SPEAKER(0),
    ROUTING_HEADSET(3),
    ROUTING_HEADSET_HARDWARE_CONNECTED(2);

    private int value;

    AudioRouting(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    /**
     * Example: (false, true, true, true) gives ROUTING_SPEAKER, (false, false, true, false) gives
     * ROUTING_HEADSET, and all false gives ROUTING_UNKNOWN.
     */
    public static AudioRouting resolve(boolean isBluetoothSco, boolean isSpeakerRouted, boolean isHeadsetRouted, boolean isHeadsetHardwareConnected) {
        if (isBluetoothSco) {
            return ROUTING_BLUETOOTH;
        } else if (isSpeakerRouted) {
            return ROUTING_SPEAKER;
        } else if (isHeadsetRouted) {
            return resolveHeadset(isHeadsetHardwareConnected);
        }
        return ROUTING_UNKNOWN;
    }

    private static AudioRouting resolveHeadset(boolean isHeadsetHardwareConnected) {
        return isHeadsetHardwareConnected ? ROUTING_HEADSET_HARDWARE_CONNECTED : ROUTING_HEADSET;
    }
}
