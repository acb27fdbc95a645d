/*
 * Declares wired-headset plug tracking for AudioRouteObserver listeners, bounded by start and
 * stop.
 */
package com.zalrebex.zangi.core.media.audio;

/** Watches the wired headset jack. */
public interface WiredHeadsetMonitor {
    void addListener(AudioRouteObserver listener);

    void removeListener(AudioRouteObserver listener);

    void start();

    void stop();

    boolean isConnected();
}
