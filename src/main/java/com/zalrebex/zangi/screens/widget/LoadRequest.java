/*
 * A plain holder of one load's parameters, filled through setters and read by SimpleLoadTask;
 * nothing is checked here, so a request may carry none of stickerInfo, type or key.
 */
package com.zalrebex.zangi.screens.widget;

import android.content.Context;

import com.zalrebex.zangi.screens.SimpleImageView;

import java.lang.ref.WeakReference;

/**
 * What a SimpleLoadTask loads into a SimpleImageView: a sticker (stickerInfo), a file type's icon
 * (type) or else an image file (key), at width x height. The view and context are held weakly so
 * a queued request keeps neither alive.
 */
public class LoadRequest {
    private WeakReference<Context> contextRef;
    private WeakReference<SimpleImageView> viewRef;
    /**
     * In the image-file case this is both the path of the file that is decoded and its cache key.
     */
    private String key;
    /**
     * When set, this wins over type and key.
     */
    private String stickerInfo;
    private String type;
    /**
     * A width or height of 0 or less means the image is decoded at full size.
     */
    private int width;
    private int height;
    /**
     * Whether the loaded bitmap goes into the app's shared memory cache under its cache key.
     */
    private boolean saveToCache;
    private boolean group;
    /**
     * null leaves the bitmap unscaled; CENTER_CROP crops only when width and height are both
     * positive.
     */
    private ScaleMode scaleMode;

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public void setContextRef(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    public WeakReference<SimpleImageView> getViewRef() {
        return viewRef;
    }

    public void setViewRef(WeakReference<SimpleImageView> viewRef) {
        this.viewRef = viewRef;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getStickerInfo() {
        return stickerInfo;
    }

    public void setStickerInfo(String stickerInfo) {
        this.stickerInfo = stickerInfo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isSaveToCache() {
        return saveToCache;
    }

    public void setSaveToCache(boolean saveToCache) {
        this.saveToCache = saveToCache;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }
}
