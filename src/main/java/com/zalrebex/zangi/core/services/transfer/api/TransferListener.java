package com.zalrebex.zangi.core.services.transfer.api;

/**
 * Events of one file transfer: started under an id, progress in percent, finished with the local
 * file path, cancelled or failed, and onAllDone when no transfer could be started at all.
 */
public interface TransferListener {
    void onStarted(int transferId);

    void onProgress(int transferId, long percents);

    void onFinished(int transferId, String filePath);

    void onCancelled(int transferId);

    void onAllDone();
}
