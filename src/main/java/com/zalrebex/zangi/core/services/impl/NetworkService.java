package com.zalrebex.zangi.core.services.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.managers.ISignalingManager;
import com.zalrebex.zangi.core.services.ServiceInfo;
import com.zalrebex.zangi.core.util.AppLogger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device's network: whether it is online, its type and address. While started it listens for
 * connectivity changes and hands each one to the signalling, which registers again.
 */
public class NetworkService extends ServiceBase implements ServiceInfo {
    private static final String TAG = NetworkService.class.getCanonicalName();

    private static final NetworkService instance = new NetworkService();

    private BroadcastReceiver receiver;

    public static NetworkService getInstance() {
        return instance;
    }

    /** Start hook: listens for connectivity changes. */
    @Override
    public synchronized boolean isActive() {
        // Registers only once, so a repeated start adds no second receiver.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The type is read when the broadcast arrives, so a lost network reports -1.
                    // Nothing happens while there is no signalling manager.
                    ISignalingManager manager = Engine.getInstance().getSignallingService().getSignalingManager();
                    if (manager != null) {
                        manager.actionNetworkChangeEventArgs(new ZangiNetworkChangeEventArgs(getNetworkType()));
                    }
                }
            };
            // Without a handler argument, onReceive runs on the main thread.
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return true;
    }

    /** Stop hook. */
    @Override
    public synchronized boolean isSuspended() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException alreadyGone) {
                // The context it was registered on has already dropped it.
            }
            // Cleared, so that the next start registers again.
            receiver = null;
        }
        return true;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The ConnectivityManager type (TYPE_WIFI, TYPE_MOBILE, ...) of the network in use, -1 without one. */
    @Override
    public int getNetworkType() {
        NetworkInfo info = activeNetwork();
        // A network that is still connecting counts as none (-1).
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    @Override
    public boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** The device's first IPv4 address other than loopback, null without one. */
    @Override
    public String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 and loopback addresses are skipped. Interfaces and addresses are taken
                    // in the order the platform lists them.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            AppLogger.logError(TAG, e.toString());
        }
        return null;
    }
}
