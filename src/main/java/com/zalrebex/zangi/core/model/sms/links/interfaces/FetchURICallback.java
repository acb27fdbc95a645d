package com.zalrebex.zangi.core.model.sms.links.interfaces;

import android.graphics.Bitmap;

import com.zalrebex.zangi.core.model.sms.links.MessageLink;

/**
 * Receives a link's fetched preview on the main thread; the image is null when none was found.
 */
public interface FetchURICallback {
    /**
     * Check image for null before drawing it.
     */
    void callback(MessageLink link, Bitmap image);
}
