package com.zalrebex.zangi.callbacks;

/**
 * What a screen tells the one that opened it; a screen that has nothing to report passes an empty one.
 */
public interface ScreenCallback {
}
