/*
 * Keeps the outgoing call audio's running flag on the shared wrapper and holds the remote-video
 * renderer, if any. stop clears both, so isRendering is false after stop until attachRenderer is
 * called again.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;

import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.wrapper.AudioProducerWrapper;

/** Sends a call's microphone audio and hands the remote video to the renderer attached to it. */
public class AudioProducer {
    private final AudioProducerWrapper wrapper;
    /**
     * Null means nothing is rendering, and isRendering reads only this field.
     */
    private NativeGL20RendererYUV renderer;

    public AudioProducer(AudioProducerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void start() {
        // Only the wrapper's flag changes here; the renderer is left as it was.
        wrapper.running = true;
    }

    public void stop() {
        wrapper.running = false;
        stopRendering();
    }

    public void attachRenderer(Context context, NativeGL20RendererYUV renderer) {
        this.renderer = renderer;
    }

    public boolean isRendering() {
        return renderer != null;
    }

    public void stopRendering() {
        renderer = null;
    }
}
