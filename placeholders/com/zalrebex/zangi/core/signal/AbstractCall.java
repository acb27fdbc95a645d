// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.signal;

public abstract class AbstractCall {
    public enum CallState { NONE, INCOMING, IN_PROGRESS, ANSWERING, REMOTE_RINGING, EARLY_MEDIA, IN_CALL, TERMINATED }
    public CallState getState() { return null; }
    public boolean isActive() { return false; }
    public boolean isConnected() { return false; }
}
