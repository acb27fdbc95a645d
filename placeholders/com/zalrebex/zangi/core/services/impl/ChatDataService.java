// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.services.impl;

public abstract class ChatDataService implements com.zalrebex.zangi.core.services.DatabaseService {
    public static final String baseDir = null, tempDir = null, filesDir = null, hiddenFilesDir = null, stickersDir = null,
            animationsDir = null, audioRecordDir = null, linkThumbDir = null, profilePictureDir = null, groupChatDir = null,
            imagesDir = null, backgroundsDir = null;
    public static ChatDataService getInstance() { return null; }
    public abstract long getLongPreference(String key, long defaultValue);
    public abstract void setPreference(String key, String value);
}
