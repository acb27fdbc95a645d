package com.zalrebex.zangi.core.wrapper;

/** Handed to the engine by setVideoHandler to receive the remote video. */
public interface ProxyVideoConsumerCallback {
}
