/*
 * Callback interface with two methods, each taking a string named jsonString.
 */
package com.zalrebex.zangi.screens.phone.callbacks;

public interface VideoCallListener {
    void processVideoCall(String jsonString);
    void processVideoCallConnection(String jsonString);
}
