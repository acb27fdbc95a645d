// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.services.impl;

public abstract class CallAudioRouter implements com.zalrebex.zangi.core.services.MediaService {
    public static CallAudioRouter getInstance() { return null; }
    public abstract com.zalrebex.zangi.core.services.impl.AudioRouting getRoutingState();
    public abstract boolean isHeadsetRouted();
    public abstract void stopRingtone();
    public abstract Listeners<com.zalrebex.zangi.core.media.listener.AudioStateListener> getAudioStateNotifier();
    public abstract Listeners<com.zalrebex.zangi.core.media.listener.AudioDeviceListener> getAudioDeviceNotifier();
    public static class Listeners<T> { public void addListener(T l) { } public void removeListener(T l) { } }
}
