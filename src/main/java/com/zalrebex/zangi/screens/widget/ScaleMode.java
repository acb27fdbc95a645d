package com.zalrebex.zangi.screens.widget;

/**
 * How a loaded image is fitted to the requested size.
 */
public enum ScaleMode {
    /** Scaled to cover the size, the overflow cut off evenly on both sides */
    CENTER_CROP
}
