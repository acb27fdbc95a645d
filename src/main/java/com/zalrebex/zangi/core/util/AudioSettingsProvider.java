package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.core.model.http.AudioProcessSettings;

/** The one set of audio processing settings of the process, shared by the engine start and the calls. */
public final class AudioSettingsProvider {
    /**
     * Created once with the class; every caller gets this same instance, so a change made through
     * one is seen by all.
     */
    private static final AudioProcessSettings settings = new AudioProcessSettings();

    private AudioSettingsProvider() {
    }

    public static AudioProcessSettings getAudioProcessSettings() {
        return settings;
    }
}
