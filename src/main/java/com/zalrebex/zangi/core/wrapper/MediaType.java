package com.zalrebex.zangi.core.wrapper;

/** The media of a call as the engine names it. */
public enum MediaType {
    /**
     * Constant names are the engine's own; renaming them changes name() and valueOf().
     */
    rtmp_media_audio,
    rtmp_media_video,
    rtmp_media_audiovideo
}
