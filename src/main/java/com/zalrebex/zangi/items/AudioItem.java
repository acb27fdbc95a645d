package com.zalrebex.zangi.items;

import java.io.File;

/**
 * An audio file of the device's media store, as the audio gallery lists it (every column as the store's text).
 */
public class AudioItem {
    private String id;
    private String artist;
    private String title;
    private String path;
    private String displayName;
    /**
     * Kept as the store's text; parse it before comparing durations.
     */
    private String duration;
    private String size;

    public void setId(String id) {
        this.id = id;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /** The name the list shows: the store's display name, else the file's. */
    public String getName() {
        // Falls back to the file name when the store has no display name; null if both are null.
        return displayName != null ? displayName : getFileName();
    }

    /** The name of the file on disk (with its extension), else the display name. */
    public String getFileName() {
        // getName keeps the extension: /a/b/song.mp3 gives song.mp3.
        return path != null ? new File(path).getName() : displayName;
    }
}
