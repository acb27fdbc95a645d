// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.signal;

public abstract class CallSession extends AbstractCall {
    public static CallSession findSessionMatching(com.zalrebex.zangi.core.util.Predicate<CallSession> predicate) { return null; }
    public boolean hangUp() { return false; }
    public boolean holdCall2() { return false; }
    public static boolean closeAllSessions() { return false; }
}
