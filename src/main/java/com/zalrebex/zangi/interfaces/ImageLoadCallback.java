package com.zalrebex.zangi.interfaces;

/**
 * Told when an image loader could not produce a bitmap for the requested data.
 */
public interface ImageLoadCallback {
    /**
     * data is the request as given to the loader, so the caller can match it.
     */
    void onImageNotLoaded(Object data);
}
