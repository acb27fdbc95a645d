/*
 * Receives upload and download progress counts during a peer-to-peer transfer.
 */
package com.zalrebex.zangi.screens.P2PConnection;

public interface TransferProgressListener{
    void onUploadProgress(int progress);
    void onDownloadProgress(int progress);
}
