package com.zalrebex.zangi.screens.sms.gallery.model;

/** What the gallery is opened for: picking a profile picture, or picking images and videos to send. */
public enum GalleryActionType {
    /**
     * Opened to pick a single profile picture.
     */
    SELECT_IMAGE_FOR_PROFILE,
    SELECT_IMAGE_AND_VIDEO
}
