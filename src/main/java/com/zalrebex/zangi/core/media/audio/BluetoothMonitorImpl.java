/*
 * Keeps a Bluetooth headset connected flag and forwards headset and SCO audio broadcasts to
 * registered listeners. start reads the current headset state once, then registers a receiver for
 * both broadcast actions. stop unregisters it, and a started flag makes repeated start or stop
 * calls do nothing. The connected flag is written by start and by the receiver and read by
 * isConnected from any thread, hence volatile. Listeners sit in a copy-on-write list, so adding or
 * removing one during a dispatch does not disturb the loop.
 */
package com.zalrebex.zangi.core.media.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zalrebex.zangi.MainApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/** Follows the Bluetooth headset connection and the SCO audio state broadcasts. */
public class BluetoothMonitorImpl implements BluetoothMonitor {
    private Context context;
    private final CopyOnWriteArrayList<AudioDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // Listeners hear only transitions. A second CONNECTED broadcast while already
                // connected notifies no one, and neither does an intermediate state such as
                // connecting. A broadcast without the state extra counts as disconnected.
                if (state == BluetoothProfile.STATE_CONNECTED && !connected) {
                    connected = true;
                    for (AudioDeviceListener listener : listeners) listener.onBluetoothConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED && connected) {
                    connected = false;
                    for (AudioDeviceListener listener : listeners) listener.onBluetoothLost();
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                // A missing extra falls to the error state, which matches neither branch, so
                // nothing fires. SCO events never change the connected flag.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    for (AudioDeviceListener listener : listeners) listener.onScoAudioConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    for (AudioDeviceListener listener : listeners) listener.onScoAudioDisconnected();
                }
            }
        }
    };

    public BluetoothMonitorImpl(Context context) {
        this.context = context;
    }

    @Override
    public void addListener(AudioDeviceListener listener) {
        // A listener added twice is stored once, so it is not notified twice per event.
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(AudioDeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void start() {
        // Guards against registering the same receiver a second time.
        if (started) {
            return;
        }
        started = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // A device without a Bluetooth adapter reports not connected.
            connected = adapter != null && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            // Without the Bluetooth permission the headset state stays unknown until a broadcast comes.
            connected = false;
        }
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // The application running now (a later start may be in another one), kept for the unregister.
        context = MainApplication.Companion.getContext();
        context.registerReceiver(receiver, filter);
    }

    @Override
    public synchronized void stop() {
        // Calling stop without a running start returns early, since unregistering a receiver that
        // was never registered throws.
        if (!started) {
            return;
        }
        started = false;
        context.unregisterReceiver(receiver);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
