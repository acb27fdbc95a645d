// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.services.transfer.api;

public interface TransferManager<T, V> {
    String TAG = "TransferManager";
    interface TransferInfoCallback {
        void onStart();
        void onItemsUpdated(java.util.List<com.zalrebex.zangi.core.services.transfer.FileTransferInfo> items);
    }
}
