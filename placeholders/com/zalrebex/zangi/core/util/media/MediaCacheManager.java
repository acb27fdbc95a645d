// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.util.media;

public class MediaCacheManager {
    public static MediaCacheManager getInstance() { return null; }
    public void prepareCompression(DataStorageUi data, String path) { }
    public Object createCompressor(DataStorageUi data) { return null; }
    public void startCompression(DataStorageUi data) { }
}
