package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.MainApplication;

/** What kind of network the device is on now, as the call codecs and the engine need it. */
public class NetworkInfoProvider {

    public enum NetworkType { TBINotReachable, TBIReachableViaWiFi, TBIReachableVia2G, TBIReachableViaWWAN }

    private static final NetworkInfoProvider instance = new NetworkInfoProvider();

    public static NetworkInfoProvider getInstance() {
        return instance;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.Companion.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static NetworkType getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return NetworkType.TBINotReachable;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.TBIReachableViaWiFi;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.TBIReachableVia2G;
            default:
                return NetworkType.TBIReachableViaWWAN;
        }
    }

    /** The ConnectivityManager type of the active network, -1 without one (handed to ZangiWrapper.onNetChange). */
    public int getNetworkInfo() {
        NetworkInfo info = activeNetwork();
        return info == null ? -1 : info.getType();
    }
}
