package com.zalrebex.zangi.core.events;

import java.io.Serializable;

/** The device's network changed: the ConnectivityManager type now active (-1 for none). */
public class ZangiNetworkChangeEventArgs implements Serializable {
    /**
     * SignalingManager passes this straight to ZangiWrapper.onNetChange.
     */
    private final int networkType;

    public ZangiNetworkChangeEventArgs(int networkType) {
        this.networkType = networkType;
    }

    public int getNetworkType() {
        return networkType;
    }
}
