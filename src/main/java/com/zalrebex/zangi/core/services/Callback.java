package com.zalrebex.zangi.core.services;

/** Told when a background job has finished. */
public interface Callback {
    /**
     * Called once the job is done. Which thread calls it depends on the job.
     */
    void onComplete();
}
