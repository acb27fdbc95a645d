package com.zalrebex.zangi.core.services;

/**
 * The backgrounds service (Engine.getServicesC): told when the backgrounds stored at a bucket
 * destination are no longer valid, so that it drops them.
 */
public interface ServiceListener {
    /**
     * Only the backgrounds at this destination are dropped.
     */
    void onError(String bucketDestination);
}
