/*
 * Registers a broadcast receiver for headset plug events on start, unregisters it on stop, and
 * keeps the last plug state in connected. Only a change of state reaches listeners, so a repeated
 * broadcast with the same state is dropped. start and stop are synchronized and guarded by
 * started, so repeated calls in either direction do nothing.
 */
package com.zalrebex.zangi.core.media.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrebex.zangi.MainApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/** Follows Intent.ACTION_HEADSET_PLUG ("state" 1 = plugged in). */
public class WiredHeadsetMonitorImpl implements WiredHeadsetMonitor {
    /**
     * Not final because start overwrites it, and stop must unregister from the same context that
     * start registered with.
     */
    private Context context;
    private final CopyOnWriteArrayList<AudioRouteObserver> listeners = new CopyOnWriteArrayList<>();
    /**
     * volatile so any thread calling isConnected sees the receiver's last write.
     */
    private volatile boolean connected;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as 0, and any value other than 1 means unplugged.
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            if (plugged == connected) {
                return;
            }
            connected = plugged;
            for (AudioRouteObserver listener : listeners) {
                if (plugged) {
                    listener.onHeadsetConnected();
                } else {
                    listener.onHeadsetDisconnected();
                }
            }
        }
    };

    public WiredHeadsetMonitorImpl(Context context) {
        this.context = context;
    }

    @Override
    public void addListener(AudioRouteObserver listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(AudioRouteObserver listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // The plug broadcast is sticky, so registering also reports the current state.
        // The application running now (a later start may be in another one), kept for the unregister.
        context = MainApplication.Companion.getContext();
        Intent last = context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (last != null) {
            // Listeners are not told about this initial state. If the same sticky intent also
            // reaches onReceive, it matches connected and is dropped.
            connected = last.getIntExtra("state", 0) == 1;
        }
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // connected is left as it was, so isConnected keeps reporting the last state seen before
        // stop.
        context.unregisterReceiver(receiver);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
