// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.media;

public class AudioProducer {
    public AudioProducer(Object wrapper) { }
    public void start() { }
    public void stop() { }
    public void attachRenderer(android.content.Context context, com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV renderer) { }
    public boolean isRendering() { return false; }
    public void stopRendering() { }
}
