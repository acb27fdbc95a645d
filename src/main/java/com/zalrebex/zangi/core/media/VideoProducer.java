package com.zalrebex.zangi.core.media;

import android.content.Context;

import com.zalrebex.zangi.core.wrapper.VideoProducerWrapper;

/**
 * Sends a call's camera video, shown in its preview: running, paused by the user or by hold, and
 * the frame size the chosen quality gives.
 */
public class VideoProducer {
    private static final int LOW_HEIGHT = 240;

    private final VideoProducerWrapper wrapper;
    private MyProxyVideoProducerPreview preview;
    private boolean paused;
    private boolean pausedOnHold;
    /**
     * Starts at the low quality of 320x240, which is 4:3.
     */
    private int width = LOW_HEIGHT * 4 / 3;
    private int height = LOW_HEIGHT;

    public VideoProducer(VideoProducerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void attach(MyProxyVideoProducerPreview preview, Context context) {
        this.preview = preview;
    }

    public void start() {
        wrapper.running = true;
    }

    public void startPreview() {
        // Without an attached preview, nothing starts.
        if (preview != null) {
            start();
        }
    }

    public void stop() {
        wrapper.running = false;
        // Detaches the preview, so startPreview() does nothing until attach() is called again.
        preview = null;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setPausedOnHold(boolean paused) {
        this.pausedOnHold = paused;
    }

    public boolean isRunning() {
        // Running needs the wrapper running and neither the user pause nor the hold pause.
        return wrapper.running && !paused && !pausedOnHold;
    }

    /** High quality asks for the given height, low for 240 lines; returns the height in use. */
    public int setQuality(boolean high, int requestedHeight) {
        // A requested height of zero or less falls back to 240 lines, even for high quality.
        height = high && requestedHeight > 0 ? requestedHeight : LOW_HEIGHT;
        // Integer division keeps 4:3. For example, 720 gives 960, and 250 gives 333.
        width = height * 4 / 3;
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
