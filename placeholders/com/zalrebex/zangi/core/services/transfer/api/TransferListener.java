// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.services.transfer.api;

public interface TransferListener {
    void onStarted(int transferId);
    void onProgress(int transferId, long percents);
    void onFinished(int transferId, String filePath);
    void onCancelled(int transferId);
    void onAllDone();
}
