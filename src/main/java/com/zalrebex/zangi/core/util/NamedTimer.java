package com.zalrebex.zangi.core.util;

import java.util.Timer;

/** A java.util.Timer whose background thread carries the given name. */
public class NamedTimer extends Timer {
    /**
     * Timer(name) starts a non-daemon thread, which runs until cancel() is called.
     */
    public NamedTimer(String name) {
        super(name);
    }
}
