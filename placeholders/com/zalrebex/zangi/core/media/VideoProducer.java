// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.media;

public class VideoProducer {
    public VideoProducer(Object wrapper) { }
    public void attach(MyProxyVideoProducerPreview preview, android.content.Context context) { }
    public void start() { }
    public void stop() { }
    public void startPreview() { }
    public void setPaused(boolean paused) { }
    public void setPausedOnHold(boolean paused) { }
    public boolean isRunning() { return false; }
    public int setQuality(boolean quality, int height) { return 0; }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
}
