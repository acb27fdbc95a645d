// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.media;

public class AudioConsumer {
    public AudioConsumer(Object wrapper) { }
    public void init(String sessionId) { }
    public void start() { }
    public void startPlayback() { }
    public void pause() { }
    public void resume() { }
    public void release() { }
    public void setSpeakerMode(boolean on) { }
}
