/*
 * Tracks playback state in Java only: the wrapper's session id and running flag are set here and
 * cleared by release. startPlayback copies the running flag, so start must come first or isPlaying
 * stays false. pause and resume only toggle a local flag, and isPlaying needs playing true and
 * paused false.
 */
package com.zalrebex.zangi.core.media;

import android.media.AudioManager;

import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.wrapper.AudioConsumerWrapper;

/** Plays a call's incoming audio: bound to the call's media session, paused while on hold. */
public class AudioConsumer {
    private final AudioConsumerWrapper wrapper;
    private boolean playing;
    private boolean paused;

    public AudioConsumer(AudioConsumerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void init(String sessionId) {
        wrapper.sessionId = sessionId;
    }

    public void start() {
        wrapper.running = true;
    }

    public void startPlayback() {
        playing = wrapper.running;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPlaying() {
        return playing && !paused;
    }

    public void release() {
        playing = false;
        wrapper.running = false;
        wrapper.sessionId = null;
    }

    public void setSpeakerMode(boolean on) {
        // Speakerphone is a system-wide AudioManager setting, and nothing happens when the service
        // is unavailable.
        AudioManager audioManager = SystemServiceManager.INSTANCE.getAudioManager();
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }
}
