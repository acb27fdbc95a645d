package com.zalrebex.zangi.core.model.http;

/** Audio processing settings handed to the engine at start; headsetOff keeps the current route when a headset is plugged. */
public class AudioProcessSettings {
    /**
     * Public field, set and read directly; false unless set.
     */
    public boolean headsetOff;
}
