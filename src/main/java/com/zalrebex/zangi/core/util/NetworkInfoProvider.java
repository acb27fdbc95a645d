package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.DatabaseService;

/** What kind of network the device is on now, as the call codecs and the engine need it. */
public class NetworkInfoProvider {

    public enum NetworkType { TBINotReachable, TBIReachableViaWiFi, TBIReachableVia2G, TBIReachableViaWWAN }

    /**
     * One shared instance; getNetworkInfo is its only instance method, and the rest are static.
     */
    private static final NetworkInfoProvider instance = new NetworkInfoProvider();

    public static NetworkInfoProvider getInstance() {
        return instance;
    }

    private static NetworkInfo activeNetwork() {
        // Without a ConnectivityManager the device counts as having no network.
        ConnectivityManager cm = (ConnectivityManager) MainApplication.Companion.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static NetworkType getNetworkType() {
        NetworkInfo info = activeNetwork();
        // A network that exists but isn't connected yet counts as not reachable.
        if (info == null || !info.isConnected()) {
            return NetworkType.TBINotReachable;
        }
        // Every non-mobile type, including Ethernet, Bluetooth and VPN, is reported as Wi-Fi.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.TBIReachableViaWiFi;
        }
        // Only the listed subtypes count as 2G; unknown and newer subtypes fall into WWAN.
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

    /**
     * Low-bandwidth mode for the network in use: the user keeps it separately for Wi-Fi and for
     * cellular (the stored general flag, before it is split, covers both).
     */
    public static boolean isLowDataUsageEnabled() {
        DatabaseService storage = Engine.getInstance().getStorageService();
        // The general flag wins: when it is set, the Wi-Fi and cellular flags are not read.
        if (Boolean.TRUE.equals(storage.getBooleanPreference(AppConstants.lowBandwidthModeResourceUri, false))) {
            return true;
        }
        switch (getNetworkType()) {
            case TBIReachableViaWiFi:
                return Boolean.TRUE.equals(storage.getBooleanPreference(AppConstants.lowBandwidthModeWifiResourceUri, false));
            case TBIReachableVia2G:
            case TBIReachableViaWWAN:
                return Boolean.TRUE.equals(storage.getBooleanPreference(AppConstants.lowBandwidthModeCellularResourceUri, false));
            // With no network, low-data mode is off whatever the per-network flags say.
            default:
                return false;
        }
    }
}
