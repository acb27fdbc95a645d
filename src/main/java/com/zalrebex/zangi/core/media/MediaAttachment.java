package com.zalrebex.zangi.core.media;

/** The media a call carries. */
public enum MediaAttachment {
    /**
     * Audio alone, video alone, or both together.
     */
    Audio,
    Video,
    AudioVideo
}
