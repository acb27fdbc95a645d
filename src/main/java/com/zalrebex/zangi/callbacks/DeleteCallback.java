package com.zalrebex.zangi.callbacks;

/**
 * Told by MediaUtils.checkPermissionsAndDelete when the local data reset begins (the app then
 * restarts into a fresh task).
 */
public interface DeleteCallback {
    void onDeleteStarted();
}
