package com.zalrebex.zangi.core.wrapper;

/**
 * Receives the engine's answers to ZangiWrapper.httpRequest: the stream name the request was sent
 * under and the reply text.
 */
public interface RequestCallback {
    /**
     * Compare streamName to tell which request this reply answers.
     */
    void onServiceResponse(String streamName, String response);
}
