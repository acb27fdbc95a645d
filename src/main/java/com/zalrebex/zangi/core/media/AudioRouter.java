/*
 * Keeps a call's audio state: a running flag and the session id on the shared wrapper, plus local
 * mute, hold and routing values. Mute and call mode also go to the system AudioManager when
 * SystemServiceManager returns one; hold and routing stay in memory only.
 */
package com.zalrebex.zangi.core.media;

import android.media.AudioManager;

import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.wrapper.AudioRouterWrapper;

/** Routes a call's audio: the route in use, the microphone's mute and hold, the call audio mode. */
public class AudioRouter {
    private final AudioRouterWrapper wrapper;
    private boolean muted;
    private boolean hold;
    /**
     * Holds the value last passed to setRouting or applyRouting, and is 0 until either is called.
     */
    private int routing;

    public AudioRouter(AudioRouterWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void init(String sessionId) {
        wrapper.sessionId = sessionId;
    }

    public void start() {
        wrapper.running = true;
    }

    public void stop() {
        wrapper.running = false;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        // When no AudioManager is available the muted field still changes, so isMuted can differ
        // from the system microphone state.
        AudioManager audioManager = SystemServiceManager.INSTANCE.getAudioManager();
        if (audioManager != null) {
            audioManager.setMicrophoneMute(muted);
        }
    }

    public void setHold(boolean hold) {
        this.hold = hold;
    }

    public boolean isHold() {
        return hold;
    }

    public void setMode(boolean inCall) {
        AudioManager audioManager = SystemServiceManager.INSTANCE.getAudioManager();
        if (audioManager != null) {
            // MODE_IN_COMMUNICATION is the Android audio mode for VoIP calls, and MODE_NORMAL
            // leaves it.
            audioManager.setMode(inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        }
    }

    public void setRouting(int routing) {
        this.routing = routing;
    }

    public void applyRouting(int routing) {
        setRouting(routing);
    }

    public int getRouting() {
        return routing;
    }
}
