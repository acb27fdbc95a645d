/*
 * Generic contract for transfer services: listeners attach by numeric transfer id or by item, a
 * transfer starts per item with an id, and isTransferring polls by id. TransferInfoCallback
 * reports a start, then lists of FileTransferInfo.
 */
package com.zalrebex.zangi.core.services.transfer.api;

import com.zalrebex.zangi.core.services.BaseService;
import com.zalrebex.zangi.core.services.transfer.FileTransferInfo;

import java.util.List;

public interface TransferManager<T, V> extends BaseService {
    String TAG = TransferManager.class.getCanonicalName();

    void setListener(int transferId, TransferListener listener);

    void setItemListener(T item, TransferListener listener);

    void startItemTransfer(T var, TransferListener callback, int id);

    boolean isTransferring(int id);

    interface TransferInfoCallback {
        void onStart();

        void onItemsUpdated(List<FileTransferInfo> items);
    }
}
