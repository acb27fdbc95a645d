// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.media;

public class AudioRouter {
    public AudioRouter(Object wrapper) { }
    public void init(String sessionId) { }
    public void start() { }
    public void stop() { }
    public boolean isMuted() { return false; }
    public void setMuted(boolean muted) { }
    public void setHold(boolean hold) { }
    public void setMode(boolean mode) { }
    public void setRouting(int route) { }
    public void applyRouting(int route) { }
}
