package com.zalrebex.zangi.screens.sms.gallery.model;

/**
 * A picture file to show as a thumbnail of at most height x width pixels; its text form is the
 * image cache's key.
 */
public class ThumbnailRequest {
    public final String path;
    public final int height;
    public final int width;

    public ThumbnailRequest(String path, int height, int width) {
        this.path = path;
        this.height = height;
        this.width = width;
    }

    @Override
    public String toString() {
        // The key puts width before height, unlike the constructor. Path "a.jpg", height 200,
        // width 100 gives "a.jpg_100x200".
        return path + "_" + width + "x" + height;
    }
}
