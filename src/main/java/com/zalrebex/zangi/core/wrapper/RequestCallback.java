package com.zalrebex.zangi.core.wrapper;

/** Receives the engine's replies to httpRequest, keyed by the request's stream name. */
public interface RequestCallback {
    void onResponse(String dataType, String data);
}
