// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.services.transfer;

public abstract class BaseTransferManager<T, V> implements com.zalrebex.zangi.core.services.transfer.api.TransferManager<T, V> {
    public abstract V getKey(T item);
    public abstract void buildTransferInfos(T item, boolean download, TransferInfoCallback listener);
    public void setItemListener(T item, com.zalrebex.zangi.core.services.transfer.api.TransferListener listener) { }
    public void setListener(int transferId, com.zalrebex.zangi.core.services.transfer.api.TransferListener listener) { }
}
